package com.cyrevik.almeaqli;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. AudioCacheService hands it the application context when it
 * starts; before that there is no network to ask and both checks are false.
 */
public class ConnectivityChecker {
    private static Context context;

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so a service passed in is not
        // held after it ends.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; both checks then answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
