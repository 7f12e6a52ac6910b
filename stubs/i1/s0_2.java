// Stand-in for Tink's KeysetManager (shrunk name), only what TaggedHolder calls.
package i1;

public final class s0_2 {
    /** The keyset being managed. */
    public v0_2 b;

    /** The managed keyset as it stands now (a copy). */
    public v0_2 a() {
        v0_2 keyset = new v0_2();
        keyset.primaryKeyId = b.primaryKeyId;
        keyset.keys.addAll(b.keys);
        return keyset;
    }
}
