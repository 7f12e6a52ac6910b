// Stand-in for androidx.appcompat's Toolbar, only the part TaggedHolder reaches: its menu callbacks and menu host.
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuBuilder;

public abstract class Toolbar {
    public MenuHostHelper menuHostHelper;

    /** The callbacks the toolbar hands its action menu view. */
    public abstract static class MenuCallbacks implements MenuBuilder.Callback, ActionMenuView.OnMenuItemClickListener {
        /** The toolbar these callbacks belong to. */
        public Toolbar toolbar;
    }

    /** The toolbar's menu host, only the call TaggedHolder makes. */
    public interface MenuHostHelper {
        void onMenuItemSelected();
    }
}
