/*
 * Checked exception that carries a ConnectionResult, which must offer a resolution.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.Preconditions;

public final class ResolvableException extends Exception {

    public final ConnectionResult connectionResult;

    public ResolvableException(ConnectionResult connectionResult) {
        // Throws IllegalArgumentException for a result without a resolution. A null result fails
        // earlier, on the hasResolution call.
        Preconditions.checkArgument(connectionResult.hasResolution(),
                "ResolvableConnectionException can only be created with a connection result containing a resolution.");
        this.connectionResult = connectionResult;
    }

}
