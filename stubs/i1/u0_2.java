// Stand-in for Tink's Keyset.Key proto message (shrunk name), only what TaggedHolder calls.
package i1;

import com.google.crypto.tink.shaded.protobuf.x_2;

public final class u0_2 {
    n0_2 keyData;
    int keyId;
    o0_2 status = o0_2.UNKNOWN_STATUS;
    g1_2 outputPrefixType = g1_2.UNKNOWN_PREFIX;

    public static x_2 v() {
        return new x_2(new u0_2());
    }

    public static void m(u0_2 key, n0_2 keyData) {
        key.keyData = keyData;
    }

    public static void p(u0_2 key, int keyId) {
        key.keyId = keyId;
    }

    /** Sets the status to ENABLED. */
    public static void o(u0_2 key) {
        key.status = o0_2.ENABLED;
    }

    public static void n(u0_2 key, g1_2 outputPrefixType) {
        key.outputPrefixType = outputPrefixType;
    }

    /** The key data; an unset field reads as the empty message, as protobuf does. */
    public n0_2 q() {
        return keyData == null ? new n0_2() : keyData;
    }

    public int r() {
        return keyId;
    }

    public g1_2 s() {
        return outputPrefixType;
    }

    public o0_2 t() {
        return status;
    }

    /** hasKeyData(). */
    public boolean u() {
        return keyData != null;
    }
}
