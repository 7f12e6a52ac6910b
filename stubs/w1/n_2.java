// Stand-in for Cordova's CordovaPlugin (shrunk name), only what TaggedHolder calls.
package w1;

public class n_2 {
    /** The plugin's path handler; the base plugin has none. */
    public Object getPathHandler() {
        return null;
    }
}
