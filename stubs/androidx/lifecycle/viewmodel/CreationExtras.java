// Stand-in for androidx.lifecycle's CreationExtras.
package androidx.lifecycle.viewmodel;

public abstract class CreationExtras {
}
