// Stand-in for androidx.core's OnApplyWindowInsetsListener (shrunk name), the method TaggedHolder overrides.
package f0;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface r_2 {
    /** onApplyWindowInsets(view, insets). */
    WindowInsetsCompat j(View view, WindowInsetsCompat insets);
}
