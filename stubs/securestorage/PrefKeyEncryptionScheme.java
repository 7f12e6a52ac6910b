// Stand-in for androidx.security.crypto's EncryptedSharedPreferences.PrefKeyEncryptionScheme: the scheme EOSSDK names
// (SecureSharedPreferences keeps the names as they are).
package securestorage;

public enum PrefKeyEncryptionScheme {
    AES256_SIV
}
