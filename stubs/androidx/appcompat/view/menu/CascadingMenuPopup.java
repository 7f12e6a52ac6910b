// Stand-in for androidx.appcompat's CascadingMenuPopup, only what TaggedHolder reads, and its submenu hover task.
package androidx.appcompat.view.menu;

import android.os.Handler;
import android.view.MenuItem;

import java.util.ArrayList;

public class CascadingMenuPopup {
    /** The handler for delayed submenu work. */
    public Handler subMenuHoverHandler;
    /** The menus shown, in cascade order. */
    public final ArrayList<CascadingMenuInfo> showingMenus = new ArrayList<>();

    public static final class CascadingMenuInfo {
        public MenuBuilder menu;
    }

    /** Closes the next cascaded menu, then opens the hovered item's submenu. */
    public static final class SubMenuHoverTask implements Runnable {
        private final CascadingMenuInfo next;
        private final MenuItem item;
        private final MenuBuilder menu;

        public SubMenuHoverTask(Object popup, CascadingMenuInfo next, MenuItem item, MenuBuilder menu) {
            this.next = next;
            this.item = item;
            this.menu = menu;
        }

        @Override
        public void run() {
            if (next != null) {
                next.menu.close(false);
            }
            if (item.isEnabled() && item.hasSubMenu()) {
                menu.performItemAction(item, MenuBuilder.FLAG_KEEP_OPEN_ON_SUBMENU_OPENED);
            }
        }
    }
}
