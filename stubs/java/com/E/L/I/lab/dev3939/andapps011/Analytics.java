// Stand-in for the app's analytics service (event tracking sent to an outside analytics
// provider), which cannot be had here. It only writes each event to the log.
package com.E.L.I.lab.dev3939.andapps011;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "logEvent " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "trackEvent " + category + " / " + action + " / " + label);
    }
}
