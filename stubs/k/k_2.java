// Stand-in for androidx.appcompat's ActionMenuPresenter (shrunk name), only what TaggedHolder reads.
package k;

public abstract class k_2 {
    /** The menu presented. */
    public j.n_2 c;
    /** The presenter callback. */
    public j.y_2 e;
}
