// Stand-in for a shrinker's merge in androidx.emoji2's package of EmojiEditTextHelper and Tink's SharedPrefKeysetReader, only what TaggedHolder calls.
package androidx.emoji2.text;

import android.content.SharedPreferences;

import com.google.crypto.tink.subtle.Hex;

import java.io.FileNotFoundException;

public final class r_2 {
    /** Edit-text helper: the EditText. Keyset reader: the SharedPreferences. */
    public Object a;
    /** Edit-text helper: the text watcher. Keyset reader: the preference name. */
    public Object b;

    /** The keyset's bytes, kept as hex in preferences a under name b. */
    public byte[] e() throws FileNotFoundException {
        String hex = ((SharedPreferences) a).getString((String) b, null);
        if (hex == null) throw new FileNotFoundException("no keyset under " + b);
        return Hex.decode(hex);
    }
}
