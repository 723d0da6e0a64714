/*
 * Binder interface for requesting a service; the answer comes back through the given
 * ServiceCallbacks.
 */
package app.playservices;

import android.os.IInterface;

import com.google.android.gms.common.internal.GetServiceRequest;

public interface ServiceRequester extends IInterface {

    void requestService(ServiceCallbacks callbacks, GetServiceRequest request);

}
