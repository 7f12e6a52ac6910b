// Stand-in for androidx.browser's ICustomTabsService.Stub.Proxy: warmup, newSession and mayLaunchUrl sent as binder transactions
// to the browser's Custom Tabs service.
package android.support.customtabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class CustomTabsServiceProxy implements ICustomTabsService {
    private final IBinder remote;

    public CustomTabsServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Always sends flags 0, unlike the library's warmup(long), which sends the caller's flags.
     */
    public boolean warmup() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeLong(0);
        return call(TRANSACTION_warmup, data);
    }

    public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        return call(TRANSACTION_newSession, data);
    }

    /**
     * Sends no list of other likely bundles, unlike the library's mayLaunchUrl, which takes and
     * writes one.
     */
    public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        writeOptional(data, url == null ? null : url.toString());
        data.writeInt(extras == null ? 0 : 1);
        if (extras != null) extras.writeToParcel(data, 0);
        return call(TRANSACTION_mayLaunchUrl, data);
    }

    private static void writeOptional(Parcel data, String value) {
        data.writeInt(value == null ? 0 : 1);
        if (value != null) data.writeString(value);
    }

    private boolean call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
