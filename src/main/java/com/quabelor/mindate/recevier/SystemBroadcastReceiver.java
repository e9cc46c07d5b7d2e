/*
 * Starts MessageService for every broadcast it receives, then, only for connectivity changes,
 * checks the wifi and mobile networks and posts a NetworkStateChangedEvent that is true if either
 * is connected. The event carries false when neither is connected or when no ConnectivityManager
 * is available.
 */
package com.quabelor.mindate.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.service.MessageService;

/*
 * 功能描述：系统广播
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service start comes before the action check, so it happens for every action
        // delivered here; if the service is already running it just receives another start
        // request.
        Intent sevice = new Intent(context, MessageService.class);
        context.startService(sevice);

        if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
            // This stays false unless a network reports CONNECTED, e.g. wifi DISCONNECTED with
            // mobile CONNECTING posts false.
            boolean success = false;
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                // A device may lack a wifi or mobile network, in which case its info is null
                NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
                    success = true;
                }
                NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
                    success = true;
                }
            }
            // The event is posted on every connectivity broadcast, even when the result matches
            // the previous one.
            EventBusManager.PostEvent(new NetworkStateChangedEvent(success));
        }
    }

}
