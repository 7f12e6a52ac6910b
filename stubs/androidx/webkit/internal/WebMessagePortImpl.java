// Stand-in for androidx.webkit's WebMessagePortImpl, only what TaggedHolder sets.
package androidx.webkit.internal;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public final class WebMessagePortImpl {
    public WebMessagePortBoundaryInterface boundaryInterface;
}
