/*
 * A static helper that asks ConnectivityManager, through the application context, whether an
 * active network is connected.
 */
package com.pelvolix.arabic.christian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether the device has a connected network now, as ConnectivityManager reports it.
     */
    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which is reported as not
        // connected.
        return info != null && info.isConnected();
    }
}
