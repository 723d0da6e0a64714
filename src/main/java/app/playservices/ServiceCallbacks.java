/*
 * Binder callback interface through which a service reports a status code and extras, sometimes
 * with a service binder or an account status as well.
 */
package app.playservices;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.internal.zzk;

public interface ServiceCallbacks extends IInterface {

    void onServiceConnected(int statusCode, IBinder service, Bundle extras);

    void onStatus(int statusCode, Bundle extras);

    void onAccountStatus(int statusCode, IBinder binder, zzk accountStatus);

}
