// Stand-in for androidx.appcompat's MenuItemImpl (shrunk name).
package j;

import android.view.MenuItem;

public abstract class p_2 implements MenuItem {
}
