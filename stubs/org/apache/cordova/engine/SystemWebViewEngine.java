// Stand-in for Cordova's SystemWebViewEngine, only what TaggedHolder reads.
package org.apache.cordova.engine;

import android.webkit.WebView;

public class SystemWebViewEngine {
    /** The engine's WebView. */
    public WebView a;
    /** The plugin manager. */
    public w1.h0_2 h;
}
