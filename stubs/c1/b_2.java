// Stand-in for Tink's Android Keystore master-key AEAD (shrunk name), only what TaggedHolder calls: decryption by a Tink Aead.
package c1;

import com.google.crypto.tink.Aead;

import java.security.GeneralSecurityException;

public final class b_2 {
    private final Aead aead;

    public b_2(Aead aead) {
        this.aead = aead;
    }

    /** decrypt(ciphertext, associatedData). */
    public byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        return aead.decrypt(ciphertext, associatedData);
    }
}
