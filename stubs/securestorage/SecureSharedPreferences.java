// Stand-in for androidx.security.crypto's EncryptedSharedPreferences: key names encrypted with Tink deterministic AEAD, values with
// Tink AEAD, both keysets kept in the same file wrapped by the AndroidKeyStore master key. Only the string reads and writes callers use.
package securestorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.TinkProtoKeysetFormat;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSharedPreferences {
    /** The caller's one preferences file; the shrinker folded its name into create's only call. */
    static final String FILE_NAME = "EOS_KeychainPreferences";
    static final String KEY_KEYSET = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
    static final String VALUE_KEYSET = "__androidx_security_crypto_encrypted_prefs_value_keyset__";
    private static final int TYPE_STRING = 0;

    private final SharedPreferences prefs;
    private final DeterministicAead keyCrypto;
    private final Aead valueCrypto;

    private SecureSharedPreferences(SharedPreferences prefs, DeterministicAead keyCrypto, Aead valueCrypto) {
        this.prefs = prefs;
        this.keyCrypto = keyCrypto;
        this.valueCrypto = valueCrypto;
    }

    public static SecureSharedPreferences create(String masterKeyAlias, Context context, PrefKeyEncryptionScheme keyScheme,
            ValueEncryptionScheme valueScheme) throws GeneralSecurityException, IOException {
        AeadConfig.register();
        DeterministicAeadConfig.register();
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Aead masterKey = new KeystoreAead(masterKeyAlias);
        KeysetHandle keyKeyset = keyset(prefs, KEY_KEYSET, keyScheme.templateName, masterKey);
        KeysetHandle valueKeyset = keyset(prefs, VALUE_KEYSET, valueScheme.templateName, masterKey);
        return new SecureSharedPreferences(prefs, keyKeyset.getPrimitive(DeterministicAead.class),
                valueKeyset.getPrimitive(Aead.class));
    }

    /** Reads the wrapped keyset kept under name, or makes one from the template and keeps it. */
    private static KeysetHandle keyset(SharedPreferences prefs, String name, String template, Aead masterKey)
            throws GeneralSecurityException, IOException {
        String stored = prefs.getString(name, null);
        if (stored != null) {
            return TinkProtoKeysetFormat.parseEncryptedKeyset(Base64.getDecoder().decode(stored), masterKey, new byte[0]);
        }
        KeysetHandle handle = KeysetHandle.generateNew(KeyTemplates.get(template));
        byte[] wrapped = TinkProtoKeysetFormat.serializeEncryptedKeyset(handle, masterKey, new byte[0]);
        if (!prefs.edit().putString(name, Base64.getEncoder().encodeToString(wrapped)).commit()) {
            throw new IOException("Failed to store keyset " + name);
        }
        return handle;
    }

    private String encryptKey(String key) {
        try {
            byte[] encrypted = keyCrypto.encryptDeterministically(key.getBytes(StandardCharsets.UTF_8),
                    FILE_NAME.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt key. " + e.getMessage(), e);
        }
    }

    public String getString(String key, String defValue) {
        String encryptedKey = encryptKey(key);
        String stored = prefs.getString(encryptedKey, null);
        if (stored == null) return defValue;
        try {
            byte[] plain = valueCrypto.decrypt(Base64.getDecoder().decode(stored), encryptedKey.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.wrap(plain);
            if (buffer.getInt() != TYPE_STRING) throw new ClassCastException("Value for " + key + " is not a string");
            byte[] text = new byte[buffer.getInt()];
            buffer.get(text);
            return new String(text, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not decrypt value. " + e.getMessage(), e);
        }
    }

    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    private final class Editor implements SharedPreferences.Editor {
        private final Map<String, String> staged = new HashMap<>();

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            staged.put(key, value);
            return this;
        }

        @Override
        public boolean commit() {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                for (Map.Entry<String, String> entry : staged.entrySet()) {
                    String encryptedKey = encryptKey(entry.getKey());
                    byte[] text = entry.getValue().getBytes(StandardCharsets.UTF_8);
                    ByteBuffer plain = ByteBuffer.allocate(8 + text.length);
                    plain.putInt(TYPE_STRING).putInt(text.length).put(text);
                    byte[] encrypted = valueCrypto.encrypt(plain.array(), encryptedKey.getBytes(StandardCharsets.UTF_8));
                    editor.putString(encryptedKey, Base64.getEncoder().encodeToString(encrypted));
                }
            } catch (GeneralSecurityException e) {
                throw new SecurityException("Could not encrypt value. " + e.getMessage(), e);
            }
            staged.clear();
            return editor.commit();
        }

        @Override
        public void apply() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor clear() {
            throw new UnsupportedOperationException();
        }
    }

    /** The master key as a Tink AEAD: AES-GCM in the keystore, the IV the keystore picks stored before the ciphertext. */
    private static final class KeystoreAead implements Aead {
        private static final int IV_SIZE = 12;
        private final String alias;

        KeystoreAead(String alias) {
            this.alias = alias;
        }

        private Key key() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(MasterKeys.ANDROID_KEYSTORE);
            try {
                keyStore.load(null);
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
            Key key = keyStore.getKey(alias, null);
            if (key == null) throw new GeneralSecurityException("No master key " + alias);
            return key;
        }

        @Override
        public byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(associatedData);
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(plaintext);
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        }

        @Override
        public byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
            if (ciphertext.length < IV_SIZE) throw new GeneralSecurityException("ciphertext too short");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, ciphertext, 0, IV_SIZE));
            cipher.updateAAD(associatedData);
            return cipher.doFinal(ciphertext, IV_SIZE, ciphertext.length - IV_SIZE);
        }
    }
}
