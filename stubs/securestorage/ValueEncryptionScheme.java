// Stand-in for androidx.security.crypto's EncryptedSharedPreferences.PrefValueEncryptionScheme: the scheme EOSSDK names
// (SecureSharedPreferences encrypts every value with AES-GCM).
package securestorage;

public enum ValueEncryptionScheme {
    AES256_GCM
}
