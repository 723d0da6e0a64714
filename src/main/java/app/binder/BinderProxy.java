/*
 * Client-side base for a binder interface: it holds the remote IBinder and its descriptor, builds
 * request parcels stamped with that descriptor, and sends them through transactRemote, which takes
 * over the request and returns the reply.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder iBinder, String desc) {
        this.binder = iBinder;
        this.descriptor = desc;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * The interface token comes first so that the receiving stub's enforceInterface check can
     * match this descriptor.
     */
    protected final Parcel newRequestParcel() {
        Parcel _data = Parcel.obtain();
        _data.writeInterfaceToken(this.descriptor);
        return _data;
    }

    /**
     * Flags 0 make a blocking two-way call. The request is recycled here in every case. On success
     * the caller owns the returned reply and must recycle it. readException rethrows any exception
     * that the remote side wrote into the reply.
     */
    protected final Parcel transactRemote(int code, Parcel request) throws RemoteException {
        Parcel _reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, _reply, 0);
            _reply.readException();
            return _reply;
        } catch (RuntimeException e) {
            _reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
