// Stand-in for androidx.profileinstaller's ProfileInstaller, only its diagnostics callback, the methods TaggedHolder overrides.
package androidx.profileinstaller;

public final class ProfileInstaller {
    public interface DiagnosticsCallback {
        /** The compressed-profile diagnostic. */
        void onDiagnosticReceived();

        void onResultReceived(int code, Object data);
    }
}
