package com.zalnodor.alquran.abdurrahmanassudais;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the device's connectivity. AudioCacheService, the first of its users to run, hands it
 * the app's context in onCreate; before that there is no network to tell of.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }
}
