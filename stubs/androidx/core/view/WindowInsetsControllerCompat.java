// Stand-in for androidx.core.view.WindowInsetsControllerCompat: light or dark status and navigation bar icons.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {
    private final WindowInsetsController controller;

    /**
     * The view is ignored; the library uses it for soft keyboard control, which this class lacks.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        controller = window.getInsetsController();
    }

    public void setAppearanceLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void setAppearance(int flag, boolean on) {
        if (controller != null) controller.setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
