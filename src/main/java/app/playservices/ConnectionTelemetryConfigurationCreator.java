/*
 * Rebuilds a ConnectionTelemetryConfiguration from a safe-parcel stream. It reads tagged fields up
 * to the object's end offset, then passes the collected values to the constructor. newArray
 * supplies typed arrays for the Parcelable machinery.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionTelemetryConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned value is the end offset of this object's data, and the loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Any field whose id is absent keeps these defaults: null for the nested config and both
        // arrays, false for both flags, and 0 for the int.
        RootTelemetryConfiguration rootTelemetryConfiguration = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int[] firstInts = null;
        int intValue = 0;
        int[] secondInts = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Fields may arrive in any order, and a repeated id overwrites the earlier value. For
            // example, reading ids 5 then 2 sets intValue and firstFlag and leaves every other
            // field at its default.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    rootTelemetryConfiguration = (RootTelemetryConfiguration) SafeParcelReader.createParcelable(parcel, header,
                            RootTelemetryConfiguration.CREATOR);
                    break;
                case 2:
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    firstInts = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    intValue = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    secondInts = SafeParcelReader.createIntArray(parcel, header);
                    break;
                default:
                    // An unknown id is skipped by the size in its header, so data carrying extra
                    // fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Confirms that reading ended exactly at the end offset before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, firstFlag, secondFlag, firstInts,
                intValue, secondInts);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionTelemetryConfiguration[i];
    }
}
