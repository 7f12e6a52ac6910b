// Stand-in for androidx.browser's CustomTabsServiceConnection: turns the bound browser service into a CustomTabsClient.
package customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import customtabsipc.CustomTabsServiceStub;

public abstract class CustomTabsServiceConnection implements ServiceConnection {
    public Context context;

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        if (context == null) {
            throw new IllegalStateException("Custom Tabs Service connected before an application context has been provided.");
        }
        onCustomTabsServiceConnected(name, new CustomTabsClient(CustomTabsServiceStub.asInterface(service), name, context));
    }
}
