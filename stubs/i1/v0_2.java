// Stand-in for Tink's Keyset proto message (shrunk name), only what TaggedHolder calls; parsing is Tink's own proto.
package i1;

import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.r_2;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class v0_2 {
    int primaryKeyId;
    final List<u0_2> keys = new ArrayList<>();

    /** parseFrom(bytes, registry). */
    public static v0_2 t(byte[] bytes, r_2 registry) throws f0_2 {
        Keyset proto;
        try {
            proto = Keyset.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry());
        } catch (InvalidProtocolBufferException e) {
            throw new f0_2(e.getMessage());
        }
        v0_2 keyset = new v0_2();
        keyset.primaryKeyId = proto.getPrimaryKeyId();
        for (Keyset.Key protoKey : proto.getKeyList()) {
            u0_2 key = new u0_2();
            if (protoKey.hasKeyData()) {
                key.keyData = new n0_2();
                key.keyData.typeUrl = protoKey.getKeyData().getTypeUrl();
                key.keyData.value = new i_2(protoKey.getKeyData().getValue().toByteArray());
                key.keyData.keyMaterialType = byNumber(m0_2.values(), protoKey.getKeyData().getKeyMaterialTypeValue());
            }
            key.keyId = protoKey.getKeyId();
            key.status = byNumber(o0_2.values(), protoKey.getStatusValue());
            key.outputPrefixType = byNumber(g1_2.values(), protoKey.getOutputPrefixTypeValue());
            keyset.keys.add(key);
        }
        return keyset;
    }

    /** An enum constant by proto number; numbers this enum does not know read as its first (unknown) constant. */
    private static <E> E byNumber(E[] values, int number) {
        return number >= 0 && number < values.length ? values[number] : values[0];
    }

    /** getKeyCount(). */
    public int p() {
        return keys.size();
    }

    /** getKeyList(). */
    public List<u0_2> q() {
        return Collections.unmodifiableList(keys);
    }

    /** getPrimaryKeyId(). */
    public int r() {
        return primaryKeyId;
    }
}
