// Stand-in for protobuf-lite's ExtensionRegistryLite as shaded into Tink (shrunk name): the empty registry.
package com.google.crypto.tink.shaded.protobuf;

public final class r_2 {
    private static final r_2 EMPTY = new r_2();

    /** getEmptyRegistry(). */
    public static r_2 a() {
        return EMPTY;
    }
}
