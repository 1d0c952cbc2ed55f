/*
 * Stand-in for the analytics service front. Events are not sent anywhere; logEvent only writes
 * them to the log.
 */
package com.branerix.souidane;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(final String category, final String action, final String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
