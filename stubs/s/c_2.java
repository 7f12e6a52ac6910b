// Stand-in for androidx.coordinatorlayout's CoordinatorLayout.LayoutParams (shrunk name).
package s;

import android.view.ViewGroup;

public class c_2 extends ViewGroup.MarginLayoutParams {
    public c_2(int width, int height) {
        super(width, height);
    }
}
