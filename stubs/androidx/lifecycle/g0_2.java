// Stand-in for a plain androidx.lifecycle ViewModel subclass (shrunk name) that TaggedHolder creates.
package androidx.lifecycle;

public class g0_2 extends i0_2 {
}
