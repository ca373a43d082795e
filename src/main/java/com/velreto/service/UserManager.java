package com.velreto.service;

import android.content.Context;

/**
 * The signed-in user, as the config items "uid" and "username" keep them.
 */
public class UserManager {
    private static UserManager shared;
    private final Context context;
    private final DBService db;

    private UserManager(Context context) {
        this.context = context;
        db = DBService.getSharedDBService(context);
    }

    /** The one instance of the running application. */
    public static synchronized UserManager sharedUserManager(Context context) {
        Context app = context.getApplicationContext();
        if (shared == null || shared.context != app) {
            shared = new UserManager(app);
        }
        return shared;
    }

    /** The user's id; null or "" when nobody is signed in. */
    public String getUid() {
        return db.getConfigItem("uid");
    }

    /** The user's name; null or "" when nobody is signed in. */
    public String getUserName() {
        return db.getConfigItem("username");
    }
}
