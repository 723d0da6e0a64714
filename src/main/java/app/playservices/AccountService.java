/*
 * Binder interface for account calls: authorize takes a request plus a callback wrapper, isReady
 * reports readiness, and fetchAccount and fetchAccountAsync each turn a request into a result.
 */
package app.playservices;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

public interface AccountService extends IInterface {

    boolean authorize(zzs request, com.google.android.gms.dynamic.IObjectWrapper callback) throws RemoteException;

    boolean isReady() throws RemoteException;

    zzq fetchAccount(zzo request) throws RemoteException;

    zzq fetchAccountAsync(zzo request) throws RemoteException;

}
