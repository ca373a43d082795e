package com.velreto.service;

import com.velreto.dto.UserInfoDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The forum server's requests. Every call blocks, so it runs off the UI thread.
 */
public class BBSService {
    private static BBSService instance;

    public static synchronized BBSService getInstance() {
        if (instance == null) {
            instance = new BBSService();
        }
        return instance;
    }

    /**
     * Sends the user's signature and, when {@code avatar} is not null, the new avatar picture;
     * the server's answer, exactly {"code":1} when it took them, or null.
     */
    public static String updateUserInfo(int uid, File avatar, String sign) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        params.put("sign", sign);
        return NetUtil.postMultipart(HttpQuery.USER_URL + "?action=update", params, "Filedata",
                avatar);
    }

    /** The user's profile as the server sends it (JSON); null when it can't be had. */
    public String refreshUserInfo(int uid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        String json = NetUtil.httpPost(HttpQuery.USER_URL + "?action=userinfo", params);
        return getUserInfoDto(json) == null ? null : json;
    }

    /** The profile in an answer of refreshUserInfo; null when it holds none. */
    public UserInfoDto getUserInfoDto(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject profile = new JSONObject(json);
            return profile.optInt("code") == 1 ? new UserInfoDto(profile) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
