// Stand-in for AndroidAutoSize's AutoSize: only cancelAdapt, which puts back the system density.
package me.jessyan.autosize;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AutoSize {

    private AutoSize() {
    }

    /** Sets the activity's and the application's density back to the system's. */
    public static void cancelAdapt(Activity activity) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        copyDensity(system, activity.getResources().getDisplayMetrics());
        copyDensity(system, activity.getApplicationContext().getResources().getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    private static void copyDensity(DisplayMetrics from, DisplayMetrics to) {
        to.density = from.density;
        to.densityDpi = from.densityDpi;
        to.scaledDensity = from.scaledDensity;
    }
}
