/*
 * Asks ConnectivityManager for the active network and reports whether it is connected.
 */
package com.quabelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

    /** True when a network is connected. */
    public static boolean haveConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network this is null, which counts as no connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
