// Stand-in for Cordova's SystemWebViewEngine, only what TaggedHolder reads.
package org.apache.cordova.engine;

import android.webkit.WebView;

import org.apache.cordova.PluginManager;

public class SystemWebViewEngine {
    public WebView webView;
    public PluginManager pluginManager;
}
