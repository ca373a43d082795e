package com.velreto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user, as the config items "uid" and "username" keep them, and the account
 * requests to the forum server.
 */
public class UserManager {

    /** Told, on the UI thread, how an account request ended; errMsg is shown to the user. */
    public interface UserManagerCallBack {
        void onComplete(boolean isSuccess, String errMsg);
    }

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

    /** Signs in against the server; on success the user's uid and name are kept. */
    public void login(final String userName, final String password,
            final UserManagerCallBack callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", userName);
                params.put("password", password);
                String answer = NetUtil.httpPost(HttpQuery.USER_URL + "?action=login", params);
                final String error = signIn(answer);
                handler.post(new Runnable() {
                    public void run() {
                        callBack.onComplete(error == null, error);
                    }
                });
            }
        }.start();
    }

    /** Keeps the user of a successful answer; the message to show otherwise. */
    private String signIn(String answer) {
        if (answer == null) {
            return "网络异常，请稍后再试";
        }
        try {
            JSONObject json = new JSONObject(answer);
            if (json.optInt("code") != 1) {
                return json.optString("msg", "登录失败");
            }
            db.addConfigItem("uid", json.getString("uid"));
            db.addConfigItem("username", json.getString("username"));
            return null;
        } catch (JSONException e) {
            return "登录失败";
        }
    }

    /** Forgets the signed-in user. */
    public void logout() {
        db.addConfigItem("uid", "");
        db.addConfigItem("username", "");
    }
}
