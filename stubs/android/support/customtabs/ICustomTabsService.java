// Stand-in for androidx.browser's ICustomTabsService (the AIDL interface of a browser's Custom Tabs
// service) with its Stub's descriptor, transaction codes and asInterface; the calls themselves are on CustomTabsServiceProxy.
package android.support.customtabs;

import android.os.IBinder;
import android.os.IInterface;

public interface ICustomTabsService extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    int TRANSACTION_warmup = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_newSession = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_mayLaunchUrl = IBinder.FIRST_CALL_TRANSACTION + 3;

    /** The service's own object when it lives in this process under this interface, otherwise a proxy over its binder. */
    static ICustomTabsService asInterface(IBinder binder) {
        if (binder == null) return null;
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ICustomTabsService) return (ICustomTabsService) local;
        return new CustomTabsServiceProxy(binder);
    }
}
