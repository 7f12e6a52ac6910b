// Stand-in for the WebView support library boundary's WebMessagePortBoundaryInterface (TaggedHolder only holds ports).
package org.chromium.support_lib_boundary;

public interface WebMessagePortBoundaryInterface {
}
