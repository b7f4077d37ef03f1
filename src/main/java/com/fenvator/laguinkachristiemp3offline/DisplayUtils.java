package com.fenvator.laguinkachristiemp3offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The screen's smallest width in pixels, which is its width in portrait.
     */
    static int getViewportWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns are widened only in landscape, where the screen is wider than the viewport.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
