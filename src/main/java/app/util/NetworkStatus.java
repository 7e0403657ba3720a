package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network status of the device: 0 none, 1 Wi-Fi, 2 mobile (any other connected network).
 */
public class NetworkStatus {
    public static int lastStatus = 0;

    public static int getStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            lastStatus = 0;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            lastStatus = 1;
        } else {
            lastStatus = 2;
        }
        return lastStatus;
    }

    /** Name of the status the last getStatus() call found. */
    public static String lastStatusName() {
        switch (lastStatus) {
            case 1: return "wifi";
            case 2: return "mobile";
            default: return "none";
        }
    }

    public static boolean isConnected(Context context) {
        return getStatus(context) != 0;
    }
}
