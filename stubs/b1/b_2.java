// Stand-in for Tink's CryptoFormat (shrunk name): the RAW output prefix.
package b1;

public final class b_2 {
    /** RAW_PREFIX: no prefix. */
    public static final byte[] a = new byte[0];
}
