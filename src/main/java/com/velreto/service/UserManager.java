package com.velreto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velreto.dto.UserInfoDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The signed-in user, kept in config items ("uid", "username" and the rest of the profile), and
 * the account requests to the forum server.
 */
public class UserManager {

    /** Told, on the UI thread, how an account request ended; errMsg is shown to the user. */
    public interface UserManagerCallBack {
        void onComplete(boolean isSuccess, String errMsg);
    }

    /** The profile fields of the server's answers, each kept as the config item of its name. */
    private static final String[] PROFILE = { "uid", "username", "avatar", "sign", "extcredits2",
            "extcredits4", "explimit", "groupicon", "threads", "replies", "normaluser" };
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

    /** The user's id; null when nobody is signed in. */
    public String getUid() {
        return stored("uid");
    }

    /** The user's name; null when nobody is signed in. */
    public String getUserName() {
        return stored("username");
    }

    /** "true" for a user with a real name, "false" for one registered by device; else null. */
    public String getNormalUser() {
        return stored("normaluser");
    }

    /** The signed-in user's profile as last kept; null when nobody is signed in. */
    public UserInfoDto getLocalUserInfo() {
        if (getUid() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : PROFILE) {
                json.put(key, db.getConfigItem(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return new UserInfoDto(json);
    }

    private String stored(String key) {
        String value = db.getConfigItem(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /** Signs in against the server; on success the user's profile is kept. */
    public void login(String userName, String password, UserManagerCallBack callBack) {
        account("login", userName, password, null, callBack);
    }

    /** Creates the account and signs it in. */
    public void userRegister(String userName, String password, UserManagerCallBack callBack) {
        account("register", userName, password, null, callBack);
    }

    /** Creates the account, naming the user who invited this one, and signs it in. */
    public void userRegister(String userName, String password, String inviteCode,
            UserManagerCallBack callBack) {
        account("register", userName, password, inviteCode, callBack);
    }

    /** Gives the device user (normaluser "false") a real name and password. */
    public void modifyUser(String userName, String password, UserManagerCallBack callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", getUid());
        params.put("username", userName);
        params.put("password", password);
        run(post("modify", params), null, callBack);
    }

    /** Fetches the signed-in user's profile again and keeps it, unless the user signs out first. */
    public void refreshUserInfo(UserManagerCallBack callBack) {
        final String uid = getUid();
        run(new Callable<String>() {
            public String call() {
                return BBSService.getInstance().refreshUserInfo(Integer.parseInt(uid));
            }
        }, uid, callBack);
    }

    private void account(String action, String userName, String password, String inviteCode,
            UserManagerCallBack callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("password", password);
        if (inviteCode != null) {
            params.put("invitecode", inviteCode);
        }
        run(post(action, params), null, callBack);
    }

    private static Callable<String> post(final String action, final Map<String, String> params) {
        return new Callable<String>() {
            public String call() {
                return NetUtil.httpPost(HttpQuery.USER_URL + "?action=" + action, params);
            }
        };
    }

    /**
     * Runs the request off the UI thread, keeps the profile it answers (a profile refreshed for
     * uid only while uid is still signed in), then tells callBack.
     */
    private void run(final Callable<String> request, final String uid,
            final UserManagerCallBack callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                String answer;
                try {
                    answer = request.call();
                } catch (Exception e) {
                    answer = null;
                }
                final String error = keep(answer, uid);
                handler.post(new Runnable() {
                    public void run() {
                        callBack.onComplete(error == null, error);
                    }
                });
            }
        }.start();
    }

    /** Keeps the profile of a successful answer; the message to show otherwise. */
    private synchronized String keep(String answer, String uid) {
        if (answer == null) {
            return "网络异常，请稍后再试";
        }
        try {
            JSONObject json = new JSONObject(answer);
            if (json.optInt("code") != 1) {
                return json.optString("msg");
            }
            if (uid != null && !uid.equals(getUid())) {
                return null; // signed out meanwhile: nothing to keep
            }
            for (String key : PROFILE) {
                db.addConfigItem(key, json.optString(key));
            }
            return null;
        } catch (JSONException e) {
            return "网络异常，请稍后再试";
        }
    }

    /** Forgets the signed-in user and the profile. */
    public synchronized void logout() {
        for (String key : PROFILE) {
            db.addConfigItem(key, "");
        }
    }
}
