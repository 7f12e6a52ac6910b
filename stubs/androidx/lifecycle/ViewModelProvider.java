// Stand-in for androidx.lifecycle's ViewModelProvider, only its factory, the method TaggedHolder overrides.
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;

public abstract class ViewModelProvider {
    public interface Factory {
        ViewModel create(Class modelClass, CreationExtras extras);
    }
}
