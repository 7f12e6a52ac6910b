// Stand-in for androidx.emoji2's EmojiTextViewHelper (shrunk name), only what TaggedHolder calls.
package l0;

import android.widget.TextView;

public final class g_2 {
    public g_2(TextView view) {
    }
}
