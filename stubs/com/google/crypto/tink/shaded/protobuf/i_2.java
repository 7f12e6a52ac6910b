// Stand-in for protobuf-lite's LiteralByteString as shaded into Tink (shrunk name): a ByteString over a byte array.
package com.google.crypto.tink.shaded.protobuf;

public final class i_2 extends j_2 {
    private final byte[] bytes;

    public i_2(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int size() {
        return bytes.length;
    }

    @Override
    public byte[] k() {
        return bytes.clone();
    }
}
