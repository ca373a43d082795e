/*
 * Converts dp to pixels and reports the screen size, both from the resources' display metrics.
 */
package com.velreto.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen units.
 */
public class DensityUtils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }
}
