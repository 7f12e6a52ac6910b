// Stand-in for androidx.lifecycle's ViewModel (shrunk name).
package androidx.lifecycle;

public abstract class i0_2 {
}
