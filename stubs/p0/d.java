// Stand-in for androidx.profileinstaller's ProfileInstaller.DiagnosticsCallback (shrunk name), the methods TaggedHolder overrides.
package p0;

public interface d {
    /** The compressed-profile diagnostic. */
    void l();

    /** onResultReceived(code, data). */
    void m(int code, Object data);
}
