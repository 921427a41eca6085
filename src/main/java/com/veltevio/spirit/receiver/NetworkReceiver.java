/*
 * Tracks connectivity between broadcasts. register stores the current state and subscribes to
 * connectivity changes. Each broadcast compares the new state with the stored one and shows a
 * toast only when it flips, so repeated broadcasts with the same state stay silent.
 */
package com.veltevio.spirit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.NetworkUtils;
import com.veltevio.spirit.util.ToastUtils;

/**
 * Follows the network connection while a screen has it registered and tells the user when the
 * connection is lost or back.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkReceiver";

    /**
     * Starts as true but is overwritten by register before any broadcast arrives.
     */
    private boolean connected = true;

    public void register(Context context) {
        connected = NetworkUtils.isAvailable(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean now = NetworkUtils.isAvailable(context);
        boolean before = connected;
        connected = now;
        Logger.log(TAG, "network connected: " + now);
        // For example, true before and false now shows the lost toast; false before and true now
        // shows the restored one.
        if (before && !now) {
            ToastUtils.show("网络连接已断开，请检查网络设置");
        } else if (!before && now) {
            ToastUtils.show("网络已恢复");
        }
    }
}
