// Stand-in for androidx.appcompat's MenuItemImpl.
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public abstract class MenuItemImpl implements MenuItem {
}
