// Stand-in for androidx.profileinstaller's ProfileInstallReceiver: the BroadcastReceiver whose result code TaggedHolder sets.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;

public abstract class ProfileInstallReceiver extends BroadcastReceiver {
}
