// Stand-in for androidx.fragment's FragmentStore, only what TaggedHolder calls.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentStore {
    private final ArrayList<Object> added = new ArrayList<>();

    /** A copy of the added fragments. */
    public List<Object> getFragments() {
        return new ArrayList<>(added);
    }
}
