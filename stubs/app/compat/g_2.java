// Stand-in for androidx.webkit's JavaScriptReplyProxyImpl (shrunk name), only what TaggedHolder calls.
package app.compat;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class g_2 {
    public g_2(JsReplyProxyBoundaryInterface boundary) {
    }
}
