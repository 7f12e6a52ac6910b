// Stand-in for Tink's EncryptedKeyset proto message (shrunk name), only what TaggedHolder calls; parsing is Tink's own proto.
package i1;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.r_2;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

public final class f0_2 {
    private final j_2 encryptedKeyset;

    private f0_2(j_2 encryptedKeyset) {
        this.encryptedKeyset = encryptedKeyset;
    }

    /** parseFrom(bytes, registry). */
    public static f0_2 q(byte[] bytes, r_2 registry) throws com.google.crypto.tink.shaded.protobuf.f0_2 {
        try {
            EncryptedKeyset proto = EncryptedKeyset.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry());
            return new f0_2(new i_2(proto.getEncryptedKeyset().toByteArray()));
        } catch (InvalidProtocolBufferException e) {
            throw new com.google.crypto.tink.shaded.protobuf.f0_2(e.getMessage());
        }
    }

    /** getEncryptedKeyset(). */
    public j_2 o() {
        return encryptedKeyset;
    }
}
