// Stand-in for androidx.browser's android.support.customtabs.ICustomTabsCallback (the AIDL interface a browser calls back on): its descriptor only.
package customtabsipc;

import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";
}
