/*
 * Receives trigger URI lists on the called side and turns transaction code 2 into an onTriggerUris
 * call that subclasses implement.
 */
package app.measurement;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.q0_2;
import com.google.android.gms.measurement.internal.zzog;

import java.util.ArrayList;

public abstract class TriggerUrisCallbackStub extends p0_2 implements TriggerUrisCallback {
    public TriggerUrisCallbackStub() {
        super("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
    }

    @Override
    protected final boolean h(int code, Parcel parcel, Parcel out, int flags) throws RemoteException {
        if (code != 2) {
            return false;
        }
        // The list is rebuilt as zzog objects through their CREATOR, mirroring the writeTypedList
        // call in TriggerUrisCallbackProxy; no reply is written after the call.
        ArrayList createTypedArrayList = parcel.createTypedArrayList(zzog.CREATOR);
        q0_2.f(parcel);
        onTriggerUris(createTypedArrayList);
        return true;
    }
}
