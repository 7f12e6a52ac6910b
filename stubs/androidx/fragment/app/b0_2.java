// Stand-in for the shrinker's enum-ordinal helper kept in androidx.fragment's package (shrunk name): an unboxed enum value (ordinal + 1, 0 for null) to its ordinal.
package androidx.fragment.app;

public final class b0_2 {
    public static int c(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
