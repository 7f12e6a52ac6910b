// Stand-in for androidx.lifecycle's ViewModelProvider.Factory (shrunk name), the method TaggedHolder overrides.
package androidx.lifecycle;

public interface k0_2 {
    /** create(modelClass, extras). */
    i0_2 o(Class modelClass, n0.b_2 extras);
}
