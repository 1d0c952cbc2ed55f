/*
 * Stand-in for the ad service front. Ads are not part of this build: loadAd leaves the ad area
 * empty and reset forgets nothing.
 */
package com.branerix.souidane;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
