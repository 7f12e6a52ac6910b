// Stand-in for androidx.browser's CustomTabsSession: the browser service, the session's callback binder and the browser component.
package customtabs;

import android.content.ComponentName;

import customtabsipc.CustomTabsServiceStub;

public class CustomTabsSession {
    public final CustomTabsServiceStub service;
    public final CustomTabsCallback callback;
    public final ComponentName componentName;

    public CustomTabsSession(CustomTabsServiceStub service, CustomTabsCallback callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
    }
}
