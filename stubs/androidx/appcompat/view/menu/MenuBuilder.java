// Stand-in for androidx.appcompat's MenuBuilder, only what TaggedHolder and the hover task call.
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public abstract class MenuBuilder {
    /** performItemAction flag: a submenu opened from the item leaves this menu open. */
    public static final int FLAG_KEEP_OPEN_ON_SUBMENU_OPENED = 4;

    public abstract MenuBuilder getRootMenu();

    public abstract void close(boolean closeAllMenus);

    public abstract boolean performItemAction(MenuItem item, int flags);

    /** The menu's callback, the methods TaggedHolder overrides. */
    public interface Callback {
        void onMenuModeChange(MenuBuilder menu);

        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);
    }
}
