// Stand-in for androidx.core.view.WindowInsetsCompat: the platform WindowInsets read by type mask.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public boolean isVisible(int typeMask) {
        return insets.isVisible(typeMask);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public int getSystemWindowInsetTop() {
        return insets.getSystemWindowInsetTop();
    }

    public boolean isConsumed() {
        return insets.isConsumed();
    }

    /** The inset types, as masks. */
    public static final class Type {
        /** The input method. */
        public static int ime() {
            return 8;
        }

        /** Status bars, navigation bars, caption bar and system overlays. */
        public static int systemBars() {
            return 519;
        }

        public static int displayCutout() {
            return 128;
        }
    }
}
