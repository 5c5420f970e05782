package com.mivorio.dev654108.app650243;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it shows no ad and leaves the ad
 * container empty and gone.
 */
public final class AdBanner {
    private AdBanner() {
    }

    public static void init() {
    }

    public static void setupBanner(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
