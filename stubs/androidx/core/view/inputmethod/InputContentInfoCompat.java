// Stand-in for androidx.core's InputContentInfoCompat, only the two implementations TaggedHolder creates.
package androidx.core.view.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;

public final class InputContentInfoCompat {
    /** Below API 25. */
    public static final class InputContentInfoCompatBaseImpl {
        public InputContentInfoCompatBaseImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
        }
    }

    public static final class InputContentInfoCompatApi25Impl {
        public InputContentInfoCompatApi25Impl(Uri contentUri, ClipDescription description, Uri linkUri) {
        }
    }
}
