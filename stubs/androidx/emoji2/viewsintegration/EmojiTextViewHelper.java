// Stand-in for androidx.emoji2's EmojiTextViewHelper, only what TaggedHolder calls.
package androidx.emoji2.viewsintegration;

import android.widget.TextView;

public final class EmojiTextViewHelper {
    public EmojiTextViewHelper(TextView view) {
    }
}
