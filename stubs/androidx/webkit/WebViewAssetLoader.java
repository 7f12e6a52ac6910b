// Stand-in for androidx.webkit's WebViewAssetLoader, only its path matcher, what TaggedHolder reads.
package androidx.webkit;

import org.apache.cordova.engine.SystemWebViewClient;

public final class WebViewAssetLoader {
    public static final class PathMatcher {
        /** Whether plain http is accepted. */
        public boolean httpEnabled;
        /** The authority to match. */
        public String authority;
        /** The path prefix to match. */
        public String path;
        /** The handler for matching requests. */
        public SystemWebViewClient.AssetPathHandler handler;
    }
}
