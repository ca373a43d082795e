/*
 * Base for broadcast receivers of new pushed messages. A subclass calls regist to listen for the
 * new-message action at a chosen priority. Each message arrives deserialized from the intent's
 * extra in getNewMessage. When done, the subclass calls unregist with the same context.
 */
package com.hyhy.comet.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the messages the push service hands on. They come as an ordered broadcast, highest
 * priority first, so a receiver may keep a message from the ones below it (abortBroadcast).
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_MESSAGE = "com.hyhy.comet.ACTION_NEW_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /** Starts receiving, at the given priority among the app's message receivers. */
    public void regist(Context context, int priority) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_MESSAGE);
        filter.setPriority(priority);
        // From API 33 a receiver registered at runtime must state whether it is exported; not
        // exported keeps the broadcast inside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregist(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra holds the serialized MessageBNS; if the extra is missing, null is passed on.
        getNewMessage((MessageBNS) intent.getSerializableExtra(EXTRA_MESSAGE));
    }

    protected abstract void getNewMessage(MessageBNS message);
}
