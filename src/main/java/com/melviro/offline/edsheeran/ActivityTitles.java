/*
 * Looks up a screen's title by its position in the activity_000_classes resource array. It
 * resolves the listed class name inside the app's package and reads the label the package manager
 * reports for that activity.
 */
package com.melviro.offline.edsheeran;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index in activity_000_classes. An index off the list,
     * or an activity the manifest doesn't declare, gives the app's own label.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // Entries are class names relative to the package, so an entry "Home" is looked up as
            // the package name plus ".Home".
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
