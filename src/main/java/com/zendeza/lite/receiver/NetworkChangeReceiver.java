/*
 * Reacts to connectivity broadcasts. When the action is CONNECTIVITY_ACTION and ApiRequests
 * reports a usable network, it starts SyncService; a lost connection, or any other action, is only
 * logged.
 */
package com.zendeza.lite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zendeza.lite.service.SyncService;

import unnamed.ApiRequests;
import unnamed.LogUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public final static String TAG = LogUtils.tagFor(NetworkChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logDebug(TAG, "Netowrk state changed : " + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            if (ApiRequests.isNetworkAvailable(context)) {
                LogUtils.logDebug(TAG, "Network Connected");
                // Each connected broadcast issues a new start request, so repeated connectivity
                // changes reach SyncService repeatedly.
                context.startService(new Intent(context, SyncService.class));
            } else {
                LogUtils.logDebug(TAG, "Network DisConnected");
            }
        }
    }
}
