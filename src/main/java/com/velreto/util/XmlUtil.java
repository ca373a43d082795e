/*
 * Reads and writes strings in one private preferences file, named by PREFS, that every key shares.
 */
package com.velreto.util;

import android.content.Context;

/**
 * Small texts kept across starts in the app's shared preferences (drafts of posts and replies).
 */
public class XmlUtil {
    private static final String PREFS = "velreto";

    /** The text kept under the key, or "" when none was kept. */
    public static String getString(Context context, String key) {
        // With this default, a kept empty text and no kept text look the same.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread before it returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value)
                .commit();
    }
}
