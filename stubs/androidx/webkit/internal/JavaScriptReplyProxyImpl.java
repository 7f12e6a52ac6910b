// Stand-in for androidx.webkit's JavaScriptReplyProxyImpl, only what TaggedHolder calls.
package androidx.webkit.internal;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class JavaScriptReplyProxyImpl {
    public JavaScriptReplyProxyImpl(JsReplyProxyBoundaryInterface boundary) {
    }
}
