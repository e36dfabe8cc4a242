package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not hold: no ad is shown, and the ad's
 * place on the screen is hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    static void onActivityRestart() {
    }
}
