// Stand-in for androidx.fragment's FragmentController (shrunk name), only what TaggedHolder reads.
package androidx.fragment.app;

public class h {
    /** The host's FragmentManager. */
    public u_2 c;
}
