// Stand-in that opens Tink's package-private Util.getKeysetInfo to TaggedHolder: the keyset without its key material.
package com.google.crypto.tink;

import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.KeysetInfo;

public final class KeysetInfoUtil {
    private KeysetInfoUtil() {
    }

    public static KeysetInfo getKeysetInfo(Keyset keyset) {
        return Util.getKeysetInfo(keyset);
    }
}
