package com.branerix.souidane;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AndromoAudioActivity {
    private AndromoAudioActivity() {
    }

    /**
     * The label of the app's activity at the given index of activity_000_classes, or the app's
     * label when the index names none.
     */
    public static String getShortNameFromIndex(final Context context, final int index) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                final ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
