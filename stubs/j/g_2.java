// Stand-in for androidx.appcompat's CascadingMenuPopup.CascadingMenuInfo (shrunk name), only what TaggedHolder reads.
package j;

public final class g_2 {
    /** The menu shown. */
    public n_2 b;
}
