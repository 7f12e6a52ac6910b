// Stand-in for Tink's Util (shrunk name), only what TaggedHolder calls: keyset info as Tink's own KeysetInfo proto.
package b1;

import com.google.crypto.tink.proto.KeysetInfo;

import i1.u0_2;
import i1.v0_2;

public final class l_2 {
    /** A static TaggedHolder reads only so that this class is loaded. */
    public static int a;

    /** getKeysetInfo(keyset): the keyset without its key material. */
    public static KeysetInfo a(v0_2 keyset) {
        KeysetInfo.Builder info = KeysetInfo.newBuilder().setPrimaryKeyId(keyset.r());
        for (u0_2 key : keyset.q()) {
            info.addKeyInfo(KeysetInfo.KeyInfo.newBuilder()
                    .setTypeUrl(key.q().r())
                    .setStatusValue(key.t().ordinal())
                    .setKeyId(key.r())
                    .setOutputPrefixTypeValue(key.s().ordinal()));
        }
        return info.build();
    }
}
