// Stand-in for a page-change listener (ViewPager.OnPageChangeListener's shape, shrunk into appcompat's widget package), the methods TaggedHolder overrides.
package k;

public interface b1_2 {
    /** onPageScrollStateChanged(state). */
    void e(int state);

    /** onPageSelected(position). */
    void n(int position);

    /** onPageScrolled(position, offset). */
    void p(int position, float offset);
}
