// Stand-in for Tink's Android Keystore master-key AEAD (shrunk name), only what TaggedHolder calls: decryption.
package c1;

import java.security.GeneralSecurityException;

public abstract class b_2 {
    /** decrypt(ciphertext, associatedData). */
    public abstract byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException;
}
