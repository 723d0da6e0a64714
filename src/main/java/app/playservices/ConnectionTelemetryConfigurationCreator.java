package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;

public final class ConnectionTelemetryConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The locals start at null, false or 0. An absent field therefore reaches the constructor
        // as null arrays, a null root configuration or zero.
        int end = f3.a_2.K(parcel);
        RootTelemetryConfiguration rootTelemetryConfiguration = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int[] firstInts = null;
        int intValue = 0;
        int[] secondInts = null;
        while (parcel.dataPosition() < end) {
            int header = f3.a_2.C(parcel);
            switch (f3.a_2.v(header)) {
                case 1:
                    // Field 1 is a nested RootTelemetryConfiguration, read through that class's
                    // own CREATOR.
                    rootTelemetryConfiguration = (RootTelemetryConfiguration) f3.a_2.o(parcel, header,
                            RootTelemetryConfiguration.CREATOR);
                    break;
                case 2:
                    firstFlag = f3.a_2.w(parcel, header);
                    break;
                case 3:
                    secondFlag = f3.a_2.w(parcel, header);
                    break;
                case 4:
                    firstInts = f3.a_2.j(parcel, header);
                    break;
                case 5:
                    intValue = f3.a_2.E(parcel, header);
                    break;
                case 6:
                    secondInts = f3.a_2.j(parcel, header);
                    break;
                // Ids outside 1 to 6 change none of the locals.
                default:
                    f3.a_2.J(parcel, header);
                    break;
            }
        }
        f3.a_2.u(parcel, end);
        return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, firstFlag, secondFlag, firstInts,
                intValue, secondInts);
    }

    /**
     * Required by Parcelable.Creator so that typed arrays can be created.
     */
    @Override
    public final Object[] newArray(int i) {
        return new ConnectionTelemetryConfiguration[i];
    }
}
