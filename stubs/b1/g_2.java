// Stand-in for Tink's PrimitiveSet.Entry (shrunk name), only what TaggedHolder calls.
package b1;

import i1.g1_2;
import i1.o0_2;

public final class g_2 {
    private final byte[] identifier;
    /** The key's status. */
    public final o0_2 c;

    public g_2(Object primitive, byte[] identifier, o0_2 status, g1_2 outputPrefixType) {
        this.identifier = identifier.clone();
        this.c = status;
    }

    /** The output prefix (a copy). */
    public byte[] a() {
        return identifier.clone();
    }
}
