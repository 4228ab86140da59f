/*
 * Static helpers that read ConnectivityManager through the application context AudioApplication
 * stores at start; every check needs setContext to have run first.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network checks for the cache. AudioApplication hands over the application context at start.
 */
public final class ConnectivityChecker {

    /**
     * Held statically; an application context lives as long as the process.
     */
    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the network is available and background data is not restricted for this app
     * (Data Saver, from Android 7.0).
     */
    public static boolean isDownloadAllowed() {
        // Before API 24 there is no background restriction, so only connectivity counts; from API
        // 24 on, a whitelisted status still allows downloads.
        return isAvailable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || getManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}
