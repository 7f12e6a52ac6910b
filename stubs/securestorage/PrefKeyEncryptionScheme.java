// Stand-in for androidx.security.crypto's EncryptedSharedPreferences.PrefKeyEncryptionScheme: the Tink template for key names.
package securestorage;

public enum PrefKeyEncryptionScheme {
    AES256_SIV("AES256_SIV");

    final String templateName;

    PrefKeyEncryptionScheme(String templateName) {
        this.templateName = templateName;
    }
}
