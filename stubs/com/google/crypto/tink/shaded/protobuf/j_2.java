// Stand-in for protobuf-lite's ByteString as shaded into Tink (shrunk name), only what TaggedHolder calls.
package com.google.crypto.tink.shaded.protobuf;

import java.util.Arrays;

public abstract class j_2 {
    /** copyFrom(bytes, offset, size): a ByteString holding a copy of the range. */
    public static i_2 h(byte[] bytes, int offset, int size) {
        return new i_2(Arrays.copyOfRange(bytes, offset, offset + size));
    }

    public abstract int size();

    /** toByteArray(): a copy of the bytes. */
    public abstract byte[] k();
}
