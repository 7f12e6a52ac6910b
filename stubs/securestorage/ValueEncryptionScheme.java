// Stand-in for androidx.security.crypto's EncryptedSharedPreferences.PrefValueEncryptionScheme: the Tink template for values.
package securestorage;

public enum ValueEncryptionScheme {
    AES256_GCM("AES256_GCM");

    final String templateName;

    ValueEncryptionScheme(String templateName) {
        this.templateName = templateName;
    }
}
