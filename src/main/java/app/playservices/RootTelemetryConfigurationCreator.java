package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

public final class RootTelemetryConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reading stops once dataPosition reaches end. A field that does not appear keeps its
        // default of 0 or false.
        int end = f3.a_2.K(parcel);
        int firstInt = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int secondInt = 0;
        int thirdInt = 0;
        while (parcel.dataPosition() < end) {
            int header = f3.a_2.C(parcel);
            int fieldId = f3.a_2.v(header);
            // Field ids 1 to 5 map to the constructor arguments in order: firstInt, firstFlag,
            // secondFlag, secondInt, thirdInt. Any other id leaves every local unchanged.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                f3.a_2.J(parcel, header);
                            } else {
                                thirdInt = f3.a_2.E(parcel, header);
                            }
                        } else {
                            secondInt = f3.a_2.E(parcel, header);
                        }
                    } else {
                        secondFlag = f3.a_2.w(parcel, header);
                    }
                } else {
                    firstFlag = f3.a_2.w(parcel, header);
                }
            } else {
                firstInt = f3.a_2.E(parcel, header);
            }
        }
        f3.a_2.u(parcel, end);
        return new RootTelemetryConfiguration(firstInt, firstFlag, secondFlag, secondInt, thirdInt);
    }

    /**
     * Required by Parcelable.Creator so that typed arrays can be created.
     */
    @Override
    public final Object[] newArray(int i) {
        return new RootTelemetryConfiguration[i];
    }
}
