// Stand-in for androidx.webkit's BoundaryInterfaceReflectionUtil (shrunk name): casts a WebView-side object to a boundary interface.
package y1;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class b_2 {
    /** castToSuppLibClass(boundaryInterface, handler): a proxy of the interface calling the handler; null for null. */
    public static Object e(Class boundaryInterface, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundaryInterface.cast(Proxy.newProxyInstance(boundaryInterface.getClassLoader(), new Class[]{boundaryInterface}, handler));
    }
}
