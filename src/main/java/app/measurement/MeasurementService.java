/*
 * Declares the operations of a measurement binder service: logging events, setting, reading and
 * clearing user and conditional properties, ending sessions, clearing or resetting stored data,
 * and starting uploads. MeasurementServiceStub decodes incoming transactions into calls on these
 * methods. Each parameter list here must match the order in which the stub reads that call's
 * arguments from the parcel.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.zzaf;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzao;
import com.google.android.gms.measurement.internal.zzbg;
import com.google.android.gms.measurement.internal.zzon;
import com.google.android.gms.measurement.internal.zzpk;
import com.google.android.gms.measurement.internal.zzr;

import java.util.List;

public interface MeasurementService extends IInterface {
    void clearConditionalUserProperty(zzah zzah);

    void clearStoredData(zzr zzr);

    byte[] computeEventBytes(zzbg zzbg, String str);

    void disableNotifications(zzr zzr);

    void endAppSession(zzr zzr);

    /**
     * May return null; the stub then writes a 0 marker to the reply instead of an object.
     */
    zzao fetchEventParams(zzr zzr);

    List fetchTriggerUris(zzr zzr, Bundle bundle);

    List getAllUserProperties(zzr zzr, boolean z);

    String getAppInstanceId(zzr zzr);

    List getConditionalUserProperties(String str, String str2, String str3);

    List getConditionalUserPropertiesByName(String str, String str2, zzr zzr);

    List getUserProperties(String str, String str2, boolean z, zzr zzr);

    List getUserPropertiesByOrigin(String str, String str2, String str3, boolean z);

    void initialize(zzr zzr);

    void logEvent(zzbg zzbg, zzr zzr);

    void logEventWithParams(zzbg zzbg, String str, String str2);

    void recordTimedEvent(long j, String str, String str2, String str3);

    void registerForegroundApp(zzr zzr);

    /**
     * triggerUrisCallback arrives as null when the transaction carried no callback binder.
     */
    void registerTriggerUris(zzr zzr, Bundle bundle, TriggerUrisCallback triggerUrisCallback);

    void removeConditionalUserProperty(zzah zzah, zzr zzr);

    void resetAnalyticsData(zzr zzr);

    void setConditionalUserProperty(zzr zzr, zzaf conditionalUserProperty);

    void setDefaultEventParameters(Bundle bundle, zzr zzr);

    void setUserProperty(zzpk zzpk, zzr zzr);

    void startUploadWork(zzr zzr);

    /**
     * callback is null when the transaction carried no callback binder.
     */
    void uploadBatches(zzr startUploadWorkRequest, zzon zzon, UploadBatchesCallback callback);
}
