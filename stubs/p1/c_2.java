// Stand-in for Kotlin's Intrinsics (shrunk name), only the parameter null check TaggedHolder calls.
package p1;

public final class c_2 {
    public static void e(String parameterName, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + parameterName);
        }
    }
}
