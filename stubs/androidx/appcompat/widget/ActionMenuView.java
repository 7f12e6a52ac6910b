// Stand-in for androidx.appcompat's ActionMenuView, only the two callbacks TaggedHolder reads.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionMenuView extends LinearLayout {
    /** The menu builder callback. */
    public k.y2 u;
    /** The menu item click listener. */
    public k.n_2 z;

    public ActionMenuView(Context context) {
        super(context);
    }
}
