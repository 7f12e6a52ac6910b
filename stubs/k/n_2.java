// Stand-in for androidx.appcompat's ActionMenuView.OnMenuItemClickListener (shrunk name).
package k;

public interface n_2 {
}
