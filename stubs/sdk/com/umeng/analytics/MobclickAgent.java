// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which can't be had
// here. It has only the members the app calls, and records nothing anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    /**
     * Empty here, where Umeng's onError turns on reporting of the app's crashes.
     */
    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
