// Stand-in for Cordova's SystemWebViewClient, only what TaggedHolder reads: its engine and its asset path handler.
package org.apache.cordova.engine;

public final class SystemWebViewClient {
    /** The engine the client belongs to. */
    public SystemWebViewEngine parentEngine;

    /** The handler serving the app's assets. */
    public static final class AssetPathHandler {
        public SystemWebViewClient client;
        public SystemWebViewEngine engine;
    }
}
