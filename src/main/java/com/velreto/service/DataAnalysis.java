/*
 * Forwards usage events, with or without a label, straight to MobclickAgent, so callers name only
 * an event id and never use the SDK directly.
 */
package com.velreto.service;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * The app's usage events, handed to the analytics SDK.
 */
public class DataAnalysis {

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }
}
