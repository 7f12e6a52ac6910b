// Stand-in for androidx.browser's CustomTabsClient: the connected browser service and its component.
package androidx.browser.customtabs;

import android.content.ComponentName;

import android.support.customtabs.ICustomTabsService;

public class CustomTabsClient {
    public final ICustomTabsService service;
    public final ComponentName componentName;

    public CustomTabsClient(ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }
}
