package com.velreto.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velreto.comet.CometService;

/**
 * Started after the phone boots (StartupIntentReceiver): starts the push service, which runs
 * while a user is signed in, and ends.
 */
public class MessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CometService.startService(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
