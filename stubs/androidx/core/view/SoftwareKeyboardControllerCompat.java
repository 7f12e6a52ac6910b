// Stand-in for androidx.core's SoftwareKeyboardControllerCompat, only its API 30 implementation, what TaggedHolder sets.
package androidx.core.view;

import android.view.View;

public final class SoftwareKeyboardControllerCompat {
    public static final class Impl30 {
        /** The view the keyboard is shown for. */
        public View view;

        public Impl30(int tag, Object value) {
        }
    }
}
