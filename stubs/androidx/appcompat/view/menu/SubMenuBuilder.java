// Stand-in for androidx.appcompat's SubMenuBuilder, only what TaggedHolder reads.
package androidx.appcompat.view.menu;

public abstract class SubMenuBuilder extends MenuBuilder {
    public MenuBuilder parentMenu;
    /** The item this submenu belongs to. */
    public MenuItemImpl item;
}
