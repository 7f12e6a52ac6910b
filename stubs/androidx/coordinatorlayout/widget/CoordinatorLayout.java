// Stand-in for androidx.coordinatorlayout's CoordinatorLayout, only the inset state TaggedHolder reads and writes.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.core.view.WindowInsetsCompat;

public abstract class CoordinatorLayout extends ViewGroup {
    /** The last insets applied. */
    public WindowInsetsCompat lastInsets;
    /** Whether the status bar background is drawn. */
    public boolean drawStatusBarBackground;

    protected CoordinatorLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
