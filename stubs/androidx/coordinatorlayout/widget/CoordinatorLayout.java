// Stand-in for androidx.coordinatorlayout's CoordinatorLayout, only the inset state TaggedHolder reads and writes.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.core.view.WindowInsetsCompat;

public abstract class CoordinatorLayout extends ViewGroup {
    /** The last insets applied. */
    public WindowInsetsCompat l;
    /** Whether the status bar background is drawn. */
    public boolean m;

    protected CoordinatorLayout(Context context) {
        super(context);
    }
}
