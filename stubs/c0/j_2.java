// Stand-in for androidx.webkit's WebMessageCompat (shrunk name), only what TaggedHolder reads and writes.
package c0;

public final class j_2 {
    /** The data type: 0 string, 1 array buffer. */
    public int a;
    /** The data. */
    public Object b;

    public j_2() {
    }

    public j_2(String data) {
        a = 0;
        b = data;
    }
}
