// Stand-in for androidx.emoji2's EmojiEditTextHelper, only what TaggedHolder sets.
package androidx.emoji2.viewsintegration;

import android.widget.EditText;

public final class EmojiEditTextHelper {
    public EditText editText;
    public EmojiTextWatcher textWatcher;
}
