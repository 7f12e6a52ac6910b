// Stand-in for androidx.fragment's FragmentManager, only what TaggedHolder reads and writes.
package androidx.fragment.app;

public class FragmentManager {
    /** The host; null until the manager is attached. */
    public Object host;
    public boolean stateSaved;
    public boolean stopped;
    /** The non-config state holder. */
    public Object nonConfig;
    public final FragmentStore fragmentStore = new FragmentStore();
}
