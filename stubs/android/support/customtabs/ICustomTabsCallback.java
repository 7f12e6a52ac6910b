// Stand-in for androidx.browser's ICustomTabsCallback (the AIDL interface a browser calls back on): its descriptor only.
package android.support.customtabs;

import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";
}
