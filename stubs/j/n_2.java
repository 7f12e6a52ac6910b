// Stand-in for androidx.appcompat's MenuBuilder (shrunk name), only what TaggedHolder and the hover task call.
package j;

import android.view.MenuItem;

public abstract class n_2 {
    /** getRootMenu(). */
    public abstract n_2 k();

    /** close(closeAllMenus). */
    public abstract void c(boolean closeAllMenus);

    public abstract boolean performItemAction(MenuItem item, int flags);
}
