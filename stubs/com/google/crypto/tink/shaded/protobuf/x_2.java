// Stand-in for protobuf-lite's GeneratedMessageLite.Builder as shaded into Tink (shrunk name), only what TaggedHolder calls.
package com.google.crypto.tink.shaded.protobuf;

public final class x_2 {
    /** The message being built; the message classes' static setters write into it. */
    public final Object b;

    public x_2(Object message) {
        b = message;
    }

    /** copyOnWrite() before a setter: the message is built in place and handed out once by a(), so there is nothing to copy. */
    public void c() {
    }

    /** build(). */
    public Object a() {
        return b;
    }
}
