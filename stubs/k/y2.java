// Stand-in for androidx.appcompat's Toolbar menu callbacks (shrunk name), only what TaggedHolder calls.
package k;

public abstract class y2 implements j.l_2, n_2 {
    /** The toolbar these callbacks belong to. */
    public Toolbar a;

    /** The toolbar, only the part TaggedHolder reaches. */
    public abstract static class Toolbar {
        public MenuHost G;
    }

    /** The toolbar's menu host, only the call TaggedHolder makes. */
    public interface MenuHost {
        void r();
    }
}
