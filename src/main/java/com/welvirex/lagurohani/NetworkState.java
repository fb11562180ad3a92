/*
 * Gives static network checks through a ConnectivityManager fetched from the context kept by init,
 * plus an external storage check that needs no context.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network (and storage) checks without a Context argument. init keeps the application context;
 * until it is called every network check answers false.
 */
public class NetworkState {
    private static Context context;

    public static void init(Context c) {
        // Keeping the application context rather than the caller's avoids holding on to an
        // Activity passed in.
        context = c.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Whether the connection is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Any other connected type, such as mobile data, answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the shared storage is mounted, so that files kept there can be read. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo activeNetwork() {
        // Before init, or with no ConnectivityManager, there is no active network.
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
