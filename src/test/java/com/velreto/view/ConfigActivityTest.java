/*
 * Drives ConfigActivity's check boxes, font size group and clear-cache button, and checks each
 * choice where the rest of the app reads it: NetUtil for hidden pictures, the client_preferences
 * file for notifications, DBService config items for the others, and the screen itself when opened
 * again.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.velreto.service.DBService;
import com.velreto.util.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @Test
    public void theSettingsAreKeptWhereTheAppReadsThem() throws Exception {
        ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
        // Each Robolectric test starts with fresh preferences, so pictures start shown.
        assertFalse(NetUtil.isHiddenPic(activity));
        ((CheckBox) activity.findViewById(R.id.config_hiddenpic)).performClick();
        assertTrue(NetUtil.isHiddenPic(activity));

        CheckBox notification = (CheckBox) activity.findViewById(R.id.config_notification);
        assertTrue(notification.isChecked());
        notification.performClick();
        // The default true means a missing key fails too; only a stored false passes.
        assertFalse(activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
                .getBoolean("SETTINGS_NOTIFICATION_ENABLED", true));

        ((CheckBox) activity.findViewById(R.id.config_hiddenmoredata)).performClick();
        RadioGroup fontSize = (RadioGroup) activity.findViewById(R.id.config_fontsize);
        // Clicking the third radio button, index 2, is what stores "2" below.
        fontSize.getChildAt(2).performClick();
        DBService db = DBService.getSharedDBService(activity);
        assertEquals("1", db.getConfigItem("hiddienWIFIMoreData"));
        assertEquals("2", db.getConfigItem("fontsize"));

        // A file inside a cache subdirectory, so the clearing must reach into directories.
        File cached = new File(activity.getCacheDir(), "images/picture");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        activity.findViewById(R.id.config_clearcache).performClick();
        // Clearing deletes the file but keeps the images directory.
        assertFalse(cached.exists());
        assertTrue(cached.getParentFile().isDirectory());
        // Opened again, the screen shows what was chosen.
        activity = Robolectric.setupActivity(ConfigActivity.class);
        // The second activity was built from scratch, so it can only show these choices by reading
        // them back.
        assertTrue(((CheckBox) activity.findViewById(R.id.config_hiddenpic)).isChecked());
        fontSize = (RadioGroup) activity.findViewById(R.id.config_fontsize);
        assertEquals(fontSize.getChildAt(2).getId(), fontSize.getCheckedRadioButtonId());
    }
}
