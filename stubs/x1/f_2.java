// Stand-in for Cordova's SystemWebViewClient (shrunk name), only what TaggedHolder reads.
package x1;

import org.apache.cordova.engine.SystemWebViewEngine;

public final class f_2 {
    /** The engine the client belongs to. */
    public SystemWebViewEngine a;
}
