// Stand-in for androidx.fragment's FragmentManager (shrunk name), only what TaggedHolder reads and writes.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class u_2 {
    /** The host; null until the manager is attached. */
    public Object u;
    /** State saved. */
    public boolean B;
    /** Stopped. */
    public boolean C;
    /** The non-config state holder. */
    public Object H;
    /** The fragment store. */
    public final Store c = new Store();

    /** Stand-in for androidx.fragment's FragmentStore, only what TaggedHolder calls. */
    public static class Store {
        private final ArrayList<Object> added = new ArrayList<>();

        /** getFragments(): a copy of the added fragments. */
        public List<Object> e() {
            return new ArrayList<>(added);
        }
    }
}
