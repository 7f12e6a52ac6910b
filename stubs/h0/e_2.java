// Stand-in for androidx.core's InputContentInfoCompat API 25 implementation (shrunk name), only what TaggedHolder calls.
package h0;

import android.content.ClipDescription;
import android.net.Uri;

public final class e_2 {
    public e_2(Uri contentUri, ClipDescription description, Uri linkUri) {
    }
}
