// Stand-in for protobuf-lite's InvalidProtocolBufferException as shaded into Tink (shrunk name).
package com.google.crypto.tink.shaded.protobuf;

import java.io.IOException;

public class f0_2 extends IOException {
    public f0_2(String message) {
        super(message);
    }
}
