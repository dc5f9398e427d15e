/*
 * Reports whether any network the system knows of is in the CONNECTED state. It uses
 * getAllNetworks on Lollipop and later, and getAllNetworkInfo on older versions.
 */
package com.talrodor.flamer.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {


    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 21, each Network handle is looked up for its NetworkInfo, and the first
        // connected one ends the scan with true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }else {
            // On older versions, a missing service or a missing info array falls through to false.
            if (connectivityManager != null) {
                NetworkInfo[] info =  connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo i :info) {
                        if (i.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }

        // Reached when no network reports CONNECTED, including when there are no networks at all.
        return false;

    }
}
