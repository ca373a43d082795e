/*
 * Base for the bridge objects that web pages call. It stores the DBService and Context handed in
 * at construction for subclasses to use, and fixes the four calls each subclass must supply.
 */
package com.velreto.util;

import android.content.Context;

import com.velreto.service.DBService;

/**
 * The "phonejs" bridge that web pages shown in the app call: sign in, the device's MAC address
 * and WeChat shares. Each screen that shows such pages says what they do there.
 */
public abstract class PhoneJsInterFace {
    protected final DBService dbService;
    protected final Context context;

    public PhoneJsInterFace(DBService dbService, Context context) {
        this.dbService = dbService;
        this.context = context;
    }

    /** Asks the user to sign in, then runs the page's JavaScript function jsmethod. */
    public abstract void login(String jsmethod);

    public abstract String getMacAddress();

    /**
     * The parameter named context is the shared text, and inside implementations it hides the
     * field of the same name.
     */
    public abstract void shareweixin(String url, String picurl, String title, String context);

    public abstract void shareweixinfriends(String url, String picurl, String title,
            String context);
}
