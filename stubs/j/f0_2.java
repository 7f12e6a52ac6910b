// Stand-in for androidx.appcompat's SubMenuBuilder (shrunk name), only what TaggedHolder reads.
package j;

public abstract class f0_2 extends n_2 {
    /** The parent menu. */
    public n_2 z;
    /** The item this submenu belongs to. */
    public p_2 A;
}
