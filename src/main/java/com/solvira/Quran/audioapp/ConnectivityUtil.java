package com.solvira.Quran.audioapp;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * Whether the device's active network is connected. Callers have no Context at hand, so the
     * application's own is used.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
