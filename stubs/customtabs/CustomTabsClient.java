// Stand-in for androidx.browser's CustomTabsClient: the connected browser service and its component.
package customtabs;

import android.content.ComponentName;
import android.content.Context;

import customtabsipc.CustomTabsServiceStub;

public class CustomTabsClient {
    public final CustomTabsServiceStub service;
    public final ComponentName componentName;
    public final Context applicationContext;

    public CustomTabsClient(CustomTabsServiceStub service, ComponentName componentName, Context applicationContext) {
        this.service = service;
        this.componentName = componentName;
        this.applicationContext = applicationContext;
    }
}
