// Stand-in for androidx.webkit's WebMessageCompat, only what TaggedHolder reads and writes.
package androidx.webkit;

public final class WebMessageCompat {
    /** The data type: 0 string, 1 array buffer. */
    public int type;
    public Object data;

    public WebMessageCompat() {
    }

    public WebMessageCompat(String data) {
        type = 0;
        this.data = data;
    }
}
