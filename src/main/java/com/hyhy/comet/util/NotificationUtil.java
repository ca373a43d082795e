/*
 * Vibrates the device for the given number of milliseconds as a new-message tip, and does nothing
 * when no vibrator service is returned.
 */
package com.hyhy.comet.util;

import android.content.Context;
import android.os.Vibrator;

public class NotificationUtil {

    /** Tells the user of a new message with a short vibration. */
    public static void tip(Context context, int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(millis);
        }
    }
}
