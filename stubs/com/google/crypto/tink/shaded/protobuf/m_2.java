// Stand-in for protobuf-lite's CodedOutputStream.ArrayEncoder as shaded into Tink (shrunk name), only what TaggedHolder reads: its limit and position.
package com.google.crypto.tink.shaded.protobuf;

public final class m_2 {
    /** The limit: where writing must stop. */
    public final int c;
    /** The position: where the next byte goes. */
    public int d;

    public m_2(byte[] buffer, int length) {
        c = length;
    }
}
