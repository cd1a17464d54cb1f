package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for server-side AIDL stubs.
 * Subclasses implement {@link #handleTransaction} to process specific
 * transaction codes for their interface.
 */
public abstract class AbstractStub extends Binder implements IInterface {

    /**
     * Attaches this stub to the given interface descriptor.
     *
     * @param descriptor the AIDL interface descriptor string
     */
    protected AbstractStub(String descriptor) {
        // This lets queryLocalInterface return this object to callers in the same process, so they
        // skip the proxy.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0xFFFFFF, including zero and negatives, must carry this descriptor's token;
        // a mismatch throws before the subclass runs.
        if (code <= 0xFFFFFF) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        return handleTransaction(code, data, reply, flags);
    }

    /**
     * Handles the actual transaction logic.
     * Called after interface token validation for codes up to 0xFFFFFF,
     * or when the base class did not handle a higher code.
     *
     * @param code  the transaction code
     * @param data  the parcel containing input data
     * @param reply the parcel for output data
     * @param flags transaction flags
     * @return true if transaction was handled
     */
    protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags);
}
