// Stand-in for androidx.browser's CustomTabsClient: the connected browser service and its component.
package customtabs;

import android.content.ComponentName;

import customtabsipc.CustomTabsServiceStub;

public class CustomTabsClient {
    public final CustomTabsServiceStub service;
    public final ComponentName componentName;

    public CustomTabsClient(CustomTabsServiceStub service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }
}
