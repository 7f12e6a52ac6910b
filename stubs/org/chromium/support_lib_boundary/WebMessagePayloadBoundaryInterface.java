// Stand-in for the WebView support library boundary's WebMessagePayloadBoundaryInterface, only what TaggedHolder calls.
package org.chromium.support_lib_boundary;

public interface WebMessagePayloadBoundaryInterface {
    byte[] getAsArrayBuffer();

    String getAsString();

    int getType();
}
