// Stand-in for androidx.webkit's WebViewFeatureInternal (shrunk name), only the array-buffer message feature TaggedHolder asks about.
package app.compat;

import java.util.Collections;
import java.util.Set;

public final class m_2 {
    /** The features the WebView reports through the support library glue: the platform WebView here has no glue. */
    private static final Set<String> WEBVIEW_FEATURES = Collections.emptySet();

    /** WEB_MESSAGE_ARRAY_BUFFER. */
    public static final m_2 a = new m_2("WEB_MESSAGE_ARRAY_BUFFER");

    private final String feature;

    private m_2(String feature) {
        this.feature = feature;
    }

    /** isSupportedByWebView(). */
    public boolean b() {
        return WEBVIEW_FEATURES.contains(feature);
    }
}
