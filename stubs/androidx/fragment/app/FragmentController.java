// Stand-in for androidx.fragment's FragmentController, only what TaggedHolder reads.
package androidx.fragment.app;

public class FragmentController {
    /** The host's FragmentManager. */
    public FragmentManager fragmentManager;
}
