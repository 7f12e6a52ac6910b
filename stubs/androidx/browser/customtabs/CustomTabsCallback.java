// Stand-in for androidx.browser's CustomTabsCallback together with the ICustomTabsCallback.Stub binder that carries it to the
// browser: the session's identity (the browser keys a session by this binder); no browser events are handled.
package androidx.browser.customtabs;

import android.os.Binder;
import android.os.IBinder;

import android.support.customtabs.ICustomTabsCallback;

public class CustomTabsCallback extends Binder implements ICustomTabsCallback {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
