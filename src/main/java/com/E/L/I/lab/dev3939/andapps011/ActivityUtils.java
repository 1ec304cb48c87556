package com.E.L.I.lab.dev3939.andapps011;

import android.content.Context;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * Returns the entry of R.array.activity_000_classes (relative to the package) naming the
     * context's class, or null when it is not listed.
     */
    public static String find(Context context) {
        String[] activities = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        for (String activity : activities) {
            if (className.equals(context.getPackageName() + "." + activity)) {
                return activity;
            }
        }
        return null;
    }
}
