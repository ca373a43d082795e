/*
 * Runs the daily sign-in on a background thread. When a user is signed in and the credits server's
 * sendSignin answers 1, it sends a signin credit action with the user's id and the device's MAC
 * address. Back on the UI thread it shows the award and tells the listener.
 */
package com.velreto.service;

import android.app.Activity;

import com.velreto.dto.CreditsDto;
import com.velreto.util.MACUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's daily sign-in (签到): asks the credits server whether it takes sign-ins,
 * reports one, and shows the award in the credit toast.
 */
public class SignupHelper {

    /** Told, on the UI thread, how the sign-in ended: 1 when the server took it, else 0. */
    public interface SignupListener {
        void onSignupComplete(int code);
    }

    private final Activity activity;

    public SignupHelper(Activity activity) {
        this.activity = activity;
    }

    public void signup(final SignupListener listener) {
        // The database and uid are read on the calling thread before the worker starts.
        final DBService db = DBService.getSharedDBService(activity);
        final String uid = UserManager.sharedUserManager(activity).getUid();
        new Thread() {
            public void run() {
                // With no user or a refused sendSignin, this empty CreditsDto is what gets
                // reported.
                CreditsDto dto = new CreditsDto();
                if (uid != null && CreditsService.getInstance().sendSignin() == 1) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "signin");
                    params.put("uid", uid);
                    params.put("mac", MACUtil.getLocalMacAddress(activity));
                    dto = CreditsService.getInstance().sendCredits(params);
                }
                final CreditsDto result = dto;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The award shows only when the answer succeeded and the server also
                        // flagged that credits changed.
                        if (result.getErrorid() == 1 && result.isUpdatecredit()) {
                            SendCreditsManager.getInstance().showAward(activity, db, result);
                        }
                        listener.onSignupComplete(result.getErrorid() == 1 ? 1 : 0);
                    }
                });
            }
        }.start();
    }
}
