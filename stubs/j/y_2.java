// Stand-in for androidx.appcompat's MenuPresenter.Callback (shrunk name), the methods TaggedHolder overrides.
package j;

public interface y_2 {
    /** onCloseMenu(menu, allMenusAreClosing). */
    void a(n_2 menu, boolean allMenusAreClosing);

    /** onOpenSubMenu(subMenu). */
    boolean g(n_2 subMenu);
}
