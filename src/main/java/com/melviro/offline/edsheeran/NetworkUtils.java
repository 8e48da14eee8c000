/*
 * Answers whether the device is online through the ConnectivityManager of the application context.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True while the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AudioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network reads as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
