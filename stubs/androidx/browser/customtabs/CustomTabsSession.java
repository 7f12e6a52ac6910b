// Stand-in for androidx.browser's CustomTabsSession: the browser service, the session's callback binder and the browser component.
package androidx.browser.customtabs;

import android.content.ComponentName;

import android.support.customtabs.ICustomTabsService;

public class CustomTabsSession {
    public final ICustomTabsService service;
    public final CustomTabsCallback callback;
    public final ComponentName componentName;

    public CustomTabsSession(ICustomTabsService service, CustomTabsCallback callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
    }
}
