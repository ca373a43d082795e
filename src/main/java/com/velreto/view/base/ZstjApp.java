/*
 * Runs once per process before any screen. It fills the shared DBService's config items: it writes
 * imei and fontsize only when they are missing, and writes version and client on every launch. It
 * also keeps an in-memory unread-count object that other code reads and replaces through the
 * getter and setter.
 */
package com.velreto.view.base;

import android.app.Application;
import android.content.pm.PackageManager;

import com.velreto.dto.NewNoticeDto;
import com.velreto.service.DBService;
import com.velreto.util.NetUtil;

/**
 * The application: holds the shared DBService and stores the client facts (imei, version,
 * client) that every request sends, and the default article font size.
 */
public class ZstjApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DBService db = getDBService();
        // Written only when absent, so the first stored imei is kept across launches.
        if (db.getConfigItem("imei") == null) {
            db.addConfigItem("imei", NetUtil.getIMEI(this));
        }
        // Stays "1.0" only if the package lookup throws.
        String version = "1.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default
        }
        // Written on every launch, so it follows the installed build.
        db.addConfigItem("version", version);
        db.addConfigItem("client", "android");
        // The article screens read the font size as a number and only modify the item.
        if (db.getConfigItem("fontsize") == null) {
            db.addConfigItem("fontsize", "0");
        }
    }

    /**
     * Gives the same result as calling DBService.getSharedDBService with this context directly.
     */
    public DBService getDBService() {
        return DBService.getSharedDBService(this);
    }

    /**
     * Starts with all three counts at 0. The getter returns this very object, not a copy, and the
     * setter swaps the reference.
     */
    private NewNoticeDto newNotice = new NewNoticeDto(0, 0, 0);

    /** The user's unread forum messages, prompts and notices, as the push service last heard. */
    public NewNoticeDto getNewNotice() {
        return newNotice;
    }

    public void setNewNotice(NewNoticeDto newNotice) {
        this.newNotice = newNotice;
    }
}
