/*
 * Binds each settings control to its store when the screen is created. The notification box writes
 * to the client_preferences file, the other boxes and the font-size radio group write DBService
 * config items, and a button clears the cache folder. Every change is written as soon as the
 * control changes, with no separate save step.
 */
package com.velreto.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.view.base.NightModeActivity;

import java.io.File;

/**
 * The settings the app reads: notifications (preference SETTINGS_NOTIFICATION_ENABLED, read at
 * boot and at the app's start), hiding pictures off Wi-Fi (config "hiddenPic"), no loading of
 * more items off Wi-Fi ("hiddienWIFIMoreData"), the articles' font size ("fontsize", 0 to 2),
 * and clearing the cache.
 */
public class ConfigActivity extends NightModeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        ((TextView) findViewById(R.id.tvItemTitle)).setText(R.string.config_title);

        final SharedPreferences preferences = getSharedPreferences("client_preferences",
                MODE_PRIVATE);
        CheckBox notification = (CheckBox) findViewById(R.id.config_notification);
        // Notifications default to on when the preference was never written.
        notification.setChecked(preferences.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true));
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.edit().putBoolean("SETTINGS_NOTIFICATION_ENABLED", isChecked).commit();
            }
        });
        bindSwitch(R.id.config_hiddenpic, "hiddenPic");
        bindSwitch(R.id.config_hiddenmoredata, "hiddienWIFIMoreData");

        final RadioGroup fontSize = (RadioGroup) findViewById(R.id.config_fontsize);
        // A fontsize that was never set selects the first button; a stored value is used as a
        // child index, so the buttons must be the group's direct children in size order.
        String size = mDBService.getConfigItem("fontsize");
        ((RadioButton) fontSize.getChildAt(size == null ? 0 : Integer.parseInt(size)))
                .setChecked(true);
        fontSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index of the checked button is stored, not its id: the third button stores
                // "2", which ContentGalleryActivity maps to font size 20.
                mDBService.modifyConfigItem("fontsize",
                        String.valueOf(group.indexOfChild(findViewById(checkedId))));
            }
        });

        findViewById(R.id.config_clearcache).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delete(getCacheDir());
                Toast.makeText(ConfigActivity.this, R.string.config_cache_cleared,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A check box for a config item that is "1" when on and "0" when off. */
    private void bindSwitch(int id, final String key) {
        CheckBox box = (CheckBox) findViewById(id);
        // Only "1" checks the box; a missing item or "0" leaves it off.
        box.setChecked("1".equals(mDBService.getConfigItem(key)));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                mDBService.addConfigItem(key, isChecked ? "1" : "0");
            }
        });
    }

    /** Deletes the files the folder and its folders hold, keeping the folders. */
    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The recursion runs first, so a folder is emptied before the loop moves on; folders
            // are skipped by the isFile test, and a plain file returns at once because listFiles
            // gives null for it.
            delete(file);
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
