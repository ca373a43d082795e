/*
 * On the boot-completed broadcast, starts MessageService unless the notification setting in
 * client_preferences is false, which it is not by default. Any other action is ignored.
 */
package com.velreto.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velreto.service.MessageService;

public class StartupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences preferences = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
			if (preferences.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true)) {
				Log.i("MyBootReceiver", "****** system boot completed ******");
				// 当收到启动消息，执行MessageService
				Intent service = new Intent();
			    service.setClass(context, MessageService.class);
			    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			    context.startService(service);
			}
        }
    }
}
