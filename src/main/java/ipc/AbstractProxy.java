/*
 * Base for client-side binder proxies. A subclass gets a Parcel from obtainParcel that already
 * carries the interface token, writes its arguments, then passes the Parcel to transactForResult
 * to wait for a reply or to transactOneway to send without waiting. Both methods recycle the data
 * parcel, so a caller must not touch it after the call.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected AbstractProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final void transactForResult(int transaction, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(transaction, data, reply, 0);
            // readException rethrows an exception the remote side wrote into the reply, so a
            // failed remote call is raised here rather than returning normally.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int transaction, Parcel data) {
        try {
            remote.transact(transaction, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // The checked RemoteException escapes unchanged, although transactOneway declares no
            // throws clause.
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
