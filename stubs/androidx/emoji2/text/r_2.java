// Stand-in for a shrinker's merge in androidx.emoji2's package of EmojiEditTextHelper and Tink's SharedPrefKeysetReader, only what TaggedHolder calls.
package androidx.emoji2.text;

import android.content.SharedPreferences;

import com.google.crypto.tink.subtle.Hex;

import java.io.CharConversionException;
import java.io.FileNotFoundException;

public final class r_2 {
    /** Edit-text helper: the EditText. Keyset reader: the SharedPreferences. */
    public Object a;
    /** Edit-text helper: the text watcher. Keyset reader: the preference name. */
    public Object b;

    /** readEncrypted's bytes: the keyset stored hex-encoded under the preference name. */
    public byte[] e() throws FileNotFoundException, CharConversionException {
        String name = (String) b;
        String keysetHex;
        try {
            keysetHex = ((SharedPreferences) a).getString(name, null);
            if (keysetHex == null) {
                throw new FileNotFoundException(String.format("can't read keyset; the pref value %s does not exist", name));
            }
            return Hex.decode(keysetHex);
        } catch (ClassCastException | IllegalArgumentException e) {
            throw new CharConversionException(String.format("can't read keyset; the pref value %s is not a valid hex string", name));
        }
    }
}
