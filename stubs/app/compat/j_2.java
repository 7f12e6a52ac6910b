// Stand-in for androidx.webkit's WebMessagePortImpl (shrunk name), only what TaggedHolder sets.
package app.compat;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public final class j_2 {
    public WebMessagePortBoundaryInterface a;
}
