// Stand-in for androidx.viewpager's ViewPager, only its page-change listener in the shape TaggedHolder overrides.
package androidx.viewpager.widget;

public abstract class ViewPager {
    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);

        void onPageScrolled(int position, float offset);
    }
}
