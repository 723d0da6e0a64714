/*
 * Rebuilds a zzao from a parcel. The loop reads headers until the parcel's position reaches the
 * end value from K. A header whose v value is 1 supplies the Bundle, and any other header is
 * passed to J. If no header matched, zzao gets a null Bundle, and a later matching field replaces
 * an earlier one.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzao;

public final class EventParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = f3.a_2.K(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int header = f3.a_2.C(parcel);
            if (f3.a_2.v(header) != 1) {
                f3.a_2.J(parcel, header);
            } else {
                bundle = f3.a_2.f(parcel, header);
            }
        }
        f3.a_2.u(parcel, end);
        return new zzao(bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzao[size];
    }
}
