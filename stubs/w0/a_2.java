// Stand-in for Cordova's WebViewAssetLoader path matcher (shrunk name), only what TaggedHolder reads.
package w0;

public final class a_2 {
    /** Whether plain http is accepted. */
    public boolean a;
    /** The authority to match. */
    public String b;
    /** The path prefix to match. */
    public String c;
    /** The handler for matching requests. */
    public x1.e_2 d;
}
