// Stand-in for androidx.security.crypto's EncryptedSharedPreferences: string values kept AES-GCM encrypted with the
// keystore key of the given alias (IV first, Base64) in the named preferences file. Only what EOSSDK calls.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedSharedPreferences {
    /** The key scheme EOSSDK names; keys are kept as they are. */
    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    /** The value scheme EOSSDK names; every value is encrypted with AES-GCM. */
    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    private static final int IV_SIZE = 12;
    private final SharedPreferences prefs;
    private final Key key;

    private EncryptedSharedPreferences(SharedPreferences prefs, Key key) {
        this.prefs = prefs;
        this.key = key;
    }

    public static EncryptedSharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The scheme arguments are ignored and values are sealed directly with the keystore key,
        // unlike the library, which keeps Tink keysets wrapped by that key inside the preferences
        // file.
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                keyStore.getKey(masterKeyAlias, null));
    }

    public String getString(String name, String defValue) {
        String stored = prefs.getString(name, null);
        if (stored == null) return defValue;
        byte[] bytes = Base64.getDecoder().decode(stored);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_SIZE));
            return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    /** An editor of which EOSSDK calls putString (the value is encrypted there) and commit. */
    public SharedPreferences.Editor edit() {
        SharedPreferences.Editor editor = prefs.edit();
        return (SharedPreferences.Editor) Proxy.newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
                new Class<?>[] {SharedPreferences.Editor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("putString")) {
                        editor.putString((String) args[0], encrypt((String) args[1]));
                        return proxy;
                    }
                    if (method.getName().equals("commit")) return editor.commit();
                    // Every other editor method throws here, while the library's editor supports
                    // all of them, apply included.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_SIZE + body.length).put(cipher.getIV()).put(body).array());
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }
}
