// Stand-in for androidx.appcompat's CascadingMenuPopup hover task (shrunk name): closes the next cascaded menu, then opens the hovered item's submenu.
package j;

import android.view.MenuItem;

public final class f_2 implements Runnable {
    private final g_2 next;
    private final MenuItem item;
    private final n_2 menu;

    public f_2(Object popup, g_2 next, MenuItem item, n_2 menu) {
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            next.b.c(false);
        }
        // 4 is MenuBuilder's FLAG_KEEP_OPEN_ON_SUBMENU_OPENED.
        if (item.isEnabled() && item.hasSubMenu()) {
            menu.performItemAction(item, 4);
        }
    }
}
