// Stand-in for androidx.webkit's WebViewFeatureInternal, only the array-buffer message feature TaggedHolder asks about.
package androidx.webkit.internal;

import java.util.Collections;
import java.util.Set;

public final class WebViewFeatureInternal {
    /** The features the WebView reports through the support library glue: the platform WebView here has no glue. */
    private static final Set<String> WEBVIEW_FEATURES = Collections.emptySet();

    public static final WebViewFeatureInternal WEB_MESSAGE_ARRAY_BUFFER = new WebViewFeatureInternal("WEB_MESSAGE_ARRAY_BUFFER");

    private final String feature;

    private WebViewFeatureInternal(String feature) {
        this.feature = feature;
    }

    public boolean isSupportedByWebView() {
        return WEBVIEW_FEATURES.contains(feature);
    }
}
