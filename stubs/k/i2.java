// Stand-in for androidx.appcompat's MenuItemHoverListener (shrunk name), the methods TaggedHolder overrides.
package k;

import android.view.MenuItem;

public interface i2 {
    /** onItemHoverExit(menu, item). */
    void d(j.n_2 menu, MenuItem item);

    /** onItemHoverEnter(menu, item). */
    void k(j.n_2 menu, j.p_2 item);
}
