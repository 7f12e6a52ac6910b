// Stand-in for androidx.core's SoftwareKeyboardControllerCompat API 30 implementation (shrunk name), only what TaggedHolder sets.
package f0;

import android.view.View;

public final class x_2 {
    /** The view the keyboard is shown for. */
    public View d;

    public x_2(int tag, Object value) {
    }
}
