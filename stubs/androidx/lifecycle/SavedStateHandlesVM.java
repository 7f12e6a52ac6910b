// Stand-in for androidx.lifecycle's SavedStateHandlesVM, the ViewModel that TaggedHolder's factory creates.
package androidx.lifecycle;

public class SavedStateHandlesVM extends ViewModel {
}
