/*
 * Reports whether the system's active network is connected, using ConnectivityManager.
 */
package com.veltevio.spirit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 当前有已连接的网络
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network this is null, so having no connection returns false.
        return info != null && info.isConnected();
    }
}
