/*
 * Runs connectivity checks through ConnectivityManager. isNetworkAvailable looks at the active
 * network's info. isWifiConnected goes through isNetworkConnected, which uses the active network's
 * NetworkCapabilities when SystemUtils.hasDefaultImeSupport() is true and the per-type NetworkInfo
 * lookup otherwise.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;

public abstract class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // A missing service gives false; the active network must be both connected and available.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    // networkType: 0 = mobile, 1 = Wi-Fi
    private static boolean isNetworkConnected(Context context, int networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        boolean defaultImeSupport = SystemUtils.hasDefaultImeSupport();
        if (networkType == 0 || networkType == 1) {
            // Only the active network is checked here: transport 0 is cellular and 1 is Wi-Fi, so
            // with Wi-Fi up but cellular active, type 1 gives false.
            if (defaultImeSupport) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasTransport(networkType == 0 ? 0 : 1)) {
                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(activeNetwork);
                            if (networkInfo != null) {
                                return networkInfo.isConnected();
                            }
                            return false;
                        }
                    }
                }
                return false;
            }
            // Here the type is a ConnectivityManager network type, where 0 is TYPE_MOBILE and 1 is
            // TYPE_WIFI.
            NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(networkType);
            if (networkInfo2 != null) {
                return networkInfo2.isConnected();
            }
            return false;
        }
        // Any type other than 0 or 1 is logged and treated as not connected.
        LogHelper.logWarningTagged("NetworkUtils", "Unsupported networkType : " + networkType);
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        return isNetworkConnected(context, 1);
    }
}
