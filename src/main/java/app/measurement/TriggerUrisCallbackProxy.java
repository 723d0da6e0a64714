/*
 * Sends onTriggerUris across a binder as transaction code 2, with the list written by
 * writeTypedList. TriggerUrisCallbackStub accepts only code 2 and rebuilds the list with
 * zzog.CREATOR, so the list's elements must be zzog objects.
 */
package app.measurement;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.o0_2;

import java.util.List;

public final class TriggerUrisCallbackProxy extends o0_2 implements TriggerUrisCallback {
    TriggerUrisCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.internal.ITriggerUrisCallback");
    }

    @Override
    public final void onTriggerUris(List list) throws RemoteException {
        Parcel obtainParcel = j();
        obtainParcel.writeTypedList(list);
        D0(2, obtainParcel);
    }
}
