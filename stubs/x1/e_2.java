// Stand-in for Cordova's SystemWebViewClient asset path handler (shrunk name), only what TaggedHolder reads.
package x1;

import org.apache.cordova.engine.SystemWebViewEngine;

public final class e_2 {
    public f_2 a;
    public SystemWebViewEngine b;
}
