/*
 * Service-side base for a binder interface: it registers itself under a descriptor and passes each
 * incoming transaction to dispatchTransaction, after either system handling or a descriptor check.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    /**
     * Subclasses override this; returning false tells the binder that the code was not handled.
     */
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    protected BinderStub(String desc) {
        attachInterface(this, desc);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above this bound first go to Binder's own handling. Lower codes must carry the
        // descriptor token written by the caller, and enforceInterface throws SecurityException on
        // a mismatch.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }
}
