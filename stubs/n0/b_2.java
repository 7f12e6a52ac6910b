// Stand-in for androidx.lifecycle's CreationExtras (shrunk name).
package n0;

public abstract class b_2 {
}
