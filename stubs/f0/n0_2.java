// Stand-in for androidx.core's ViewCompat (shrunk name), only the static view map TaggedHolder reads.
package f0;

import java.util.WeakHashMap;

public final class n0_2 {
    /** The view property animators, by view. */
    public static final WeakHashMap a = new WeakHashMap<>();
}
