// Stand-in for androidx.lifecycle's ViewModelInitializer, only what TaggedHolder reads.
package androidx.lifecycle.viewmodel;

public final class ViewModelInitializer {
    /** The ViewModel class it initializes. */
    public Class clazz;
}
