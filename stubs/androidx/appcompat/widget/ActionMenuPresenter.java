// Stand-in for androidx.appcompat's ActionMenuPresenter, only what TaggedHolder reads.
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

public abstract class ActionMenuPresenter {
    /** The menu presented. */
    public MenuBuilder menu;
    public MenuPresenter.Callback callback;
}
