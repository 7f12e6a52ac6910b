// Stand-in for androidx.appcompat's ActionMenuView: the two menu callbacks TaggedHolder reads.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;

public class ActionMenuView extends LinearLayout {
    public MenuBuilder.Callback menuBuilderCallback;
    public OnMenuItemClickListener onMenuItemClickListener;

    public ActionMenuView(Context context) {
        super(context);
    }

    public interface OnMenuItemClickListener {
    }
}
