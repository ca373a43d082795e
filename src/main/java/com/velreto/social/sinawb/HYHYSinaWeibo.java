/*
 * Keeps the Sina Weibo token, with its expiry in milliseconds, in the sinaweibo shared
 * preferences. ssoLogin writes both, and getAccessToken returns the token only while the expiry
 * lies ahead. postWeibo sends the text and picture with whatever token is current, so without a
 * prior sign-in the post goes out with a null token.
 */
package com.velreto.social.sinawb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.SinaWeiboService;
import com.velreto.social.HYHYShare.HYHYShareCallBack;

/**
 * Sina Weibo: single sign-on, the token it gives (kept until it runs out) and posting a weibo with
 * an optional picture. Callbacks run on the main thread with CODE_OK or CODE_FAILED.
 */
public class HYHYSinaWeibo {
    public static final int CODE_OK = 10;
    public static final int CODE_FAILED = 11;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HYHYSinaWeibo(Context context) {
        prefs = context.getSharedPreferences("sinaweibo", Context.MODE_PRIVATE);
    }

    /** The token of the last sign-in, or null when there is none or it has run out. */
    public String getAccessToken() {
        // With no sign-in the expiry defaults to 0, which is always in the past, so the token is
        // null.
        if (prefs.getLong("expires", 0) < System.currentTimeMillis()) {
            return null;
        }
        return prefs.getString("token", null);
    }

    public void ssoLogin(final HYHYShareCallBack callBack) {
        SinaWeiboService.authorize(new SinaWeiboService.AuthListener() {
            public void onComplete(String token, long expiresIn) {
                prefs.edit().putString("token", token)
                        .putLong("expires", System.currentTimeMillis() + expiresIn * 1000).commit();
                callBack.onComplete(true, CODE_OK);
            }
        });
    }

    /**
     * Hands the sign-in screen's result on. The stand-in service signs in without a screen, so
     * no result comes back here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Posts the text, with the picture file when picPath is not null, off the main thread. */
    public void postWeibo(final String text, final String picPath, final HYHYShareCallBack callBack) {
        // Read before the thread starts, so an expiry that passes during the post does not change
        // what is sent.
        final String token = getAccessToken();
        new Thread() {
            public void run() {
                final int code = SinaWeiboService.update(token, text, picPath);
                // With no callback the result is dropped; no toast is shown.
                if (callBack != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            boolean ok = code == SinaWeiboService.OK;
                            callBack.onComplete(ok, ok ? CODE_OK : CODE_FAILED);
                        }
                    });
                }
            }
        }.start();
    }
}
