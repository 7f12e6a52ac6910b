// Stand-in for Tink's KeyTypeManager.KeyFactory (shrunk name), only what TaggedHolder calls.
package b1;

import com.google.crypto.tink.shaded.protobuf.a_2;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.j_2;

import java.security.GeneralSecurityException;

public interface d {
    /** Creates a new key from a validated key format. */
    Object a(a_2 keyFormat) throws GeneralSecurityException;

    /** Parses a serialized key format. */
    a_2 b(j_2 serializedKeyFormat) throws f0_2;

    /** Validates a key format. */
    void c(a_2 keyFormat) throws GeneralSecurityException;
}
