/*
 * Binder plumbing for the dictionary service interface, which has one call. The client's Proxy
 * writes the bundle into a parcel, the service's Stub reads it, lets the implementation fill it,
 * and writes it back, and the Proxy then reads the answer into the same bundle object. In the same
 * process, asInterface hands out the service object itself, so no parcel is used.
 */
package com.taltero.mobile.core.dldic;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the add-on dictionary services; its full name is also the intent action they
 * answer. getDictionaryData fills the bundle with a DicParcelable under "dldic".
 */
public interface IDicProvider extends IInterface {

    void getDictionaryData(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IDicProvider {

        private static final String DESCRIPTOR = "com.taltero.mobile.core.dldic.IDicProvider";
        /**
         * The only transaction code; onTransact passes every other code to Binder.
         */
        static final int TRANSACTION_getDictionaryData = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDicProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process answers with its local object, which is then called
            // directly.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDicProvider) {
                return (IDicProvider) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getDictionaryData) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // A zero flag means no bundle was sent, so the implementation gets an empty one to
            // fill.
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
            getDictionaryData(bundle);
            reply.writeNoException();
            // The flag 1 tells the Proxy that a bundle follows; it is what the Proxy's readInt
            // checks before readFromParcel.
            reply.writeInt(1);
            bundle.writeToParcel(reply, 0);
            return true;
        }

        private static final class Proxy implements IDicProvider {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getDictionaryData(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token must come first, since the Stub checks it with
                    // enforceInterface before reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                    remote.transact(TRANSACTION_getDictionaryData, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // Reads into the caller's own bundle, which is how the filled data reaches
                        // the caller.
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
