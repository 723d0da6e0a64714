/*
 * Serves the measurement binder interface on the receiving side. h takes each incoming transaction
 * code, reads that call's arguments from the request parcel, calls the matching abstract
 * MeasurementService method and writes the reply. Subclasses supply the method bodies, while this
 * class does the decoding, callback wrapping and reply layout. Codes without a case, such as 3, 8,
 * 22, 23 and 28, make h return false.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.q0_2;
import com.google.android.gms.measurement.internal.zzaf;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzbg;
import com.google.android.gms.measurement.internal.zzon;
import com.google.android.gms.measurement.internal.zzpk;
import com.google.android.gms.measurement.internal.zzr;

import java.util.List;

public abstract class MeasurementServiceStub extends p0_2 implements MeasurementService {
    public MeasurementServiceStub() {
        // The descriptor names the interface this stub serves, and the calling side must use the
        // same string for this service.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Every case follows one pattern: read the arguments in exactly the order the caller wrote
     * them, call q0_2.f on the request, invoke the method, write the no-exception header and then
     * any result. A Parcel is read sequentially, so reading fields out of order would misread
     * every later field. Returning true reports the code as handled.
     */
    @Override
    protected final boolean h(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            case 1:
                // q0_2.b is given each type's CREATOR, so the type read at each position must be
                // the type the caller wrote there.
                zzbg eventDataSize = (zzbg) q0_2.b(in, zzbg.CREATOR);
                zzr metadata = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                logEvent(eventDataSize, metadata);
                // writeNoException comes before any result so the reply starts with the header the
                // calling side reads first. An exception thrown by the called method leaves h
                // before this line runs.
                out.writeNoException();
                return true;
            case 2:
                zzpk event2 = (zzpk) q0_2.b(in, zzpk.CREATOR);
                zzr metadata2 = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                setUserProperty(event2, metadata2);
                out.writeNoException();
                return true;
            case 4:
                zzr metadata3 = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                initialize(metadata3);
                out.writeNoException();
                return true;
            case 5:
                zzbg eventDataSize2 = (zzbg) q0_2.b(in, zzbg.CREATOR);
                String event3 = in.readString();
                String app = in.readString();
                q0_2.f(in);
                logEventWithParams(eventDataSize2, event3, app);
                out.writeNoException();
                return true;
            case 6:
                zzr metadata4 = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                registerForegroundApp(metadata4);
                out.writeNoException();
                return true;
            case 7:
                zzr metadata5 = (zzr) q0_2.b(in, zzr.CREATOR);
                // Here the boolean follows the zzr, while cases 14 and 15 read theirs at other
                // positions; each case matches its own method's parameter order.
                boolean flag = q0_2.a(in);
                q0_2.f(in);
                List numberOfUserProperties = getAllUserProperties(metadata5, flag);
                out.writeNoException();
                // writeTypedList writes the element count and then each element; a null list is
                // written as count -1, so the caller can tell null from empty.
                out.writeTypedList(numberOfUserProperties);
                return true;
            case 9:
                zzbg eventDataSize3 = (zzbg) q0_2.b(in, zzbg.CREATOR);
                String event4 = in.readString();
                q0_2.f(in);
                byte[] computeEventBytes = computeEventBytes(eventDataSize3, event4);
                out.writeNoException();
                // writeByteArray records the length before the bytes, and a null array is sent as
                // length -1.
                out.writeByteArray(computeEventBytes);
                return true;
            case 10:
                // The long comes first, ahead of the three strings, in the same order as
                // recordTimedEvent's parameters.
                long eventTimestamp = in.readLong();
                String action = in.readString();
                String timedEvent = in.readString();
                String event5 = in.readString();
                q0_2.f(in);
                recordTimedEvent(eventTimestamp, action, timedEvent, event5);
                out.writeNoException();
                return true;
            case 11:
                zzr appMetadata = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                String appInstanceId = getAppInstanceId(appMetadata);
                out.writeNoException();
                out.writeString(appInstanceId);
                return true;
            case 12:
                zzah condition = (zzah) q0_2.b(in, zzah.CREATOR);
                zzr event6 = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                removeConditionalUserProperty(condition, event6);
                out.writeNoException();
                return true;
            case 13:
                zzah event7 = (zzah) q0_2.b(in, zzah.CREATOR);
                q0_2.f(in);
                clearConditionalUserProperty(event7);
                out.writeNoException();
                return true;
            case 14:
                String date = in.readString();
                String setTime = in.readString();
                boolean flag2 = q0_2.a(in);
                zzr attribute = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                List numberOfUserProperties2 = getUserProperties(date, setTime, flag2, attribute);
                out.writeNoException();
                out.writeTypedList(numberOfUserProperties2);
                return true;
            case 15:
                String app2 = in.readString();
                String application = in.readString();
                String number = in.readString();
                boolean currentActivity = q0_2.a(in);
                q0_2.f(in);
                List appName = getUserPropertiesByOrigin(app2, application, number, currentActivity);
                out.writeNoException();
                out.writeTypedList(appName);
                return true;
            case 16:
                String session = in.readString();
                String bundle = in.readString();
                zzr setAttribute = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                List setResolution = getConditionalUserPropertiesByName(session, bundle, setAttribute);
                out.writeNoException();
                out.writeTypedList(setResolution);
                return true;
            case 17:
                String condition2 = in.readString();
                String defaultImseng = in.readString();
                String format = in.readString();
                q0_2.f(in);
                List active = getConditionalUserProperties(condition2, defaultImseng, format);
                out.writeNoException();
                out.writeTypedList(active);
                return true;
            case 18:
                zzr extendedPackageInfo = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                clearStoredData(extendedPackageInfo);
                out.writeNoException();
                return true;
            case 19:
                // The Bundle precedes the zzr here, while case 24 reads the zzr first; each
                // follows its own method's parameter list.
                Bundle bundle2 = (Bundle) q0_2.b(in, Bundle.CREATOR);
                zzr setNotFinished = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                setDefaultEventParameters(bundle2, setNotFinished);
                out.writeNoException();
                return true;
            case 20:
                zzr packageInfo = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                endAppSession(packageInfo);
                out.writeNoException();
                return true;
            case 21:
                zzr app3 = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                Parcelable add = fetchEventParams(app3);
                out.writeNoException();
                // A result that may be null is framed by an int marker: 0 means no object follows,
                // and 1 means the object is written next.
                if (add == null) {
                    out.writeInt(0);
                    return true;
                }
                out.writeInt(1);
                // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a
                // return value while it writes itself.
                add.writeToParcel(out, 1);
                return true;
            case 24:
                zzr application2 = (zzr) q0_2.b(in, zzr.CREATOR);
                Bundle applicationInfo = (Bundle) q0_2.b(in, Bundle.CREATOR);
                q0_2.f(in);
                List setVisible = fetchTriggerUris(application2, applicationInfo);
                out.writeNoException();
                out.writeTypedList(setVisible);
                return true;
                case 25:
                zzr uploadMetadata = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                startUploadWork(uploadMetadata);
                out.writeNoException();
                return true;
            case 26:
                zzr appEvent = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                resetAnalyticsData(appEvent);
                out.writeNoException();
                return true;
            case 27:
                zzr launcherPackage = (zzr) q0_2.b(in, zzr.CREATOR);
                q0_2.f(in);
                disableNotifications(launcherPackage);
                out.writeNoException();
                return true;
            case 29:
                zzr hiddenPack = (zzr) q0_2.b(in, zzr.CREATOR);
                zzon platver = (zzon) q0_2.b(in, zzon.CREATOR);
                // The callback travels as a binder, not as a value, and a null binder leaves
                // uploadBatches with a null callback.
                IBinder sourceDir = in.readStrongBinder();
                UploadBatchesCallback iUploadBatchesCallback = null;
                if (sourceDir != null) {
                    // queryLocalInterface returns the callback object itself when it lives in this
                    // process, so calls to it skip marshalling; otherwise the binder is wrapped in
                    // UploadBatchesCallbackProxy.
                    IInterface queryLocalInterface = sourceDir.queryLocalInterface("com.google.android.gms.measurement.internal.IUploadBatchesCallback");
                    if (queryLocalInterface instanceof UploadBatchesCallback) {
                        iUploadBatchesCallback = (UploadBatchesCallback) queryLocalInterface;
                    } else {
                        iUploadBatchesCallback = new UploadBatchesCallbackProxy(sourceDir);
                    }
                }
                // As in every case, q0_2.f is called only after the last argument, the binder
                // included, has been read.
                q0_2.f(in);
                uploadBatches(hiddenPack, platver, iUploadBatchesCallback);
                out.writeNoException();
                return true;
            case 30:
                zzr zzr2 = (zzr) q0_2.b(in, zzr.CREATOR);
                zzaf property = (zzaf) q0_2.b(in, zzaf.CREATOR);
                q0_2.f(in);
                setConditionalUserProperty(zzr2, property);
                out.writeNoException();
                return true;
            case 31:
                zzr zzr3 = (zzr) q0_2.b(in, zzr.CREATOR);
                Bundle bundle3 = (Bundle) q0_2.b(in, Bundle.CREATOR);
                IBinder callbackBinder = in.readStrongBinder();
                TriggerUrisCallback iTriggerUrisCallback = null;
                if (callbackBinder != null) {
                    // Resolved the same way as in case 29: a local TriggerUrisCallback is used
                    // directly, and a remote binder is wrapped in TriggerUrisCallbackProxy, which
                    // sends onTriggerUris as transaction code 2.
                    IInterface queryLocalInterface2 = callbackBinder.queryLocalInterface("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
                    if (queryLocalInterface2 instanceof TriggerUrisCallback) {
                        iTriggerUrisCallback = (TriggerUrisCallback) queryLocalInterface2;
                    } else {
                        iTriggerUrisCallback = new TriggerUrisCallbackProxy(callbackBinder);
                    }
                }
                q0_2.f(in);
                registerTriggerUris(zzr3, bundle3, iTriggerUrisCallback);
                out.writeNoException();
                return true;
            // Unknown codes return false without writing anything to the reply.
            default:
                return false;
        }
    }
}
