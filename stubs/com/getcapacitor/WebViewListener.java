// Stand-in for Capacitor's WebViewListener: told when the bridge's page has loaded.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {
    }
}
