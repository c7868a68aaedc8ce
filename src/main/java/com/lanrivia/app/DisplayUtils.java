/*
 * Answers two display questions from the context's current resources.
 */
package com.lanrivia.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Orientation and size of the display.
 */
final class DisplayUtils {

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's smaller side in pixels: 720 for a 1280x720 display.
     */
    static int getSmallestWidth(Context context) {
        // Measured in physical pixels, not density-independent units, and the same in either
        // orientation because the smaller side is taken.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
