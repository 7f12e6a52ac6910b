// Stand-in for protobuf-lite's AbstractMessageLite as shaded into Tink (shrunk name), only what TaggedHolder calls.
package com.google.crypto.tink.shaded.protobuf;

import java.io.IOException;

public abstract class a_2 {
    /** The serialized size in bytes. */
    public abstract int a();

    /** Writes the message into the encoder. */
    public abstract void d(m_2 output) throws IOException;

    /** The text of the error when writing this message into target failed. */
    public String b(String target) {
        return "could not write " + getClass().getSimpleName() + " into a " + target;
    }
}
