// Stand-in for Cordova's PluginManager, only what TaggedHolder reads.
package org.apache.cordova;

import java.util.LinkedHashMap;

public final class PluginManager {
    /** The plugins, by service name. */
    public final LinkedHashMap<String, CordovaPlugin> pluginMap = new LinkedHashMap<>();
}
