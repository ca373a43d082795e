/*
 * Posts each toast to a handler on the main looper, so show can be called from worker threads.
 */
package com.velreto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread.
 */
public class ToastHelper {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ToastHelper(Context context) {
        // Only the application context is kept, so the helper holds no activity.
        this.context = context.getApplicationContext();
    }

    public void show(final String text) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
