// Stand-in for androidx.appcompat's MenuBuilder.Callback (shrunk name), the methods TaggedHolder overrides.
package j;

import android.view.MenuItem;

public interface l_2 {
    /** onMenuModeChange(menu). */
    void h(n_2 menu);

    /** onMenuItemSelected(menu, item). */
    boolean i(n_2 menu, MenuItem item);
}
