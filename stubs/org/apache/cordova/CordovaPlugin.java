// Stand-in for Cordova's CordovaPlugin, only what TaggedHolder calls.
package org.apache.cordova;

public class CordovaPlugin {
    /** The plugin's path handler; the base plugin has none. */
    public Object getPathHandler() {
        return null;
    }
}
