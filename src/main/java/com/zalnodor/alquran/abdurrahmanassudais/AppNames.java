package com.zalnodor.alquran.abdurrahmanassudais;

import android.content.Context;

/**
 * The app's name for each of its themes; this app has one theme, index 0.
 */
final class AppNames {
    private AppNames() {
    }

    static int getIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
