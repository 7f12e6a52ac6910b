// Stand-in for androidx.appcompat's CascadingMenuPopup (shrunk name), only what TaggedHolder reads.
package j;

import android.os.Handler;

import java.util.ArrayList;

public class h {
    /** The handler for delayed submenu work. */
    public Handler f;
    /** The menus shown, in cascade order. */
    public final ArrayList<g_2> h = new ArrayList<>();
}
