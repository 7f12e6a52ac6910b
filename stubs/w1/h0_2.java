// Stand-in for Cordova's PluginManager (shrunk name), only what TaggedHolder reads.
package w1;

import java.util.LinkedHashMap;

public final class h0_2 {
    /** The plugins, by service name. */
    public final LinkedHashMap<String, n_2> a = new LinkedHashMap<>();
}
