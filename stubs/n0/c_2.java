// Stand-in for androidx.lifecycle's ViewModelInitializer (shrunk name), only what TaggedHolder reads.
package n0;

public final class c_2 {
    /** The ViewModel class it initializes. */
    public Class a;
}
