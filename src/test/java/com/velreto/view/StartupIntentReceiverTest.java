/*
 * Checks that a boot-completed broadcast starts MessageService, and that MessageService then
 * starts CometService. After the notification checkbox in ConfigActivity is clicked, a second boot
 * starts nothing. boot sends the broadcast, drains the main looper so the receiver runs, and
 * returns the next started service or null.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velreto.comet.CometService;
import com.velreto.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupIntentReceiverTest {

    private static Intent boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void afterBootTheMessageServiceStartsUnlessNotificationsWereTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = boot(app);
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the service is built from
        // the recorded intent and given one start command to reach CometService.
        Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        assertEquals(CometService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        Robolectric.buildActivity(ConfigActivity.class).setup().get()
                .findViewById(R.id.config_notification).performClick();
        assertNull(boot(app));
    }
}
