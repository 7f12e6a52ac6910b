// Stand-in for the WebView support library boundary's BoundaryInterfaceReflectionUtil: casts a WebView-side object to a boundary interface.
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryInterfaceReflectionUtil {
    /** A proxy of the interface calling the handler; null for null. */
    public static Object castToSuppLibClass(Class boundaryInterface, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundaryInterface.cast(Proxy.newProxyInstance(boundaryInterface.getClassLoader(), new Class[]{boundaryInterface}, handler));
    }
}
