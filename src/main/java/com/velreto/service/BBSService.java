package com.velreto.service;

import com.velreto.dto.BBSSendMessageContent;
import com.velreto.dto.NoticeDto;
import com.velreto.dto.PmDto;
import com.velreto.dto.PromptDto;
import com.velreto.dto.UserInfoDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    /** The forum's private messages, notices and prompts. */
    private static final String PM_URL = HttpQuery.BBS_HOST + "/api/pm.php";

    /**
     * The private messages between fromuid and touid, for uid, at page (default 1, the latest);
     * the server's answer, or null. Reading them marks those sent to uid read.
     */
    public String getMessageContent(Map<String, String> params) {
        return NetUtil.httpGet(PM_URL + "?action=view", params);
    }

    /** The messages of getMessageContent's answer, oldest first; empty when there are none. */
    public List<BBSSendMessageContent> getMessageContentList(String content) {
        List<BBSSendMessageContent> list = new ArrayList<BBSSendMessageContent>();
        if (content == null) {
            return list;
        }
        try {
            JSONObject json = new JSONObject(content);
            JSONArray items = json.getJSONArray("list");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.add(new BBSSendMessageContent(item.getString("msgfromid"),
                        item.getString("realavatar"), item.getString("message"),
                        item.getString("dateline"), json.getString("page"),
                        json.getString("pages")));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    /** Sends uid's message to touid; whether the server took it. */
    public boolean sendReMessageContentText(Map<String, String> params) {
        String answer = NetUtil.httpPost(PM_URL + "?action=send", params);
        try {
            return answer != null && new JSONObject(answer).getInt("code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The page of the user's list of the action; null when the server can't be reached. */
    private JSONObject queryPage(String action, String uid, int page) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("page", String.valueOf(page));
        String answer = NetUtil.httpGet(PM_URL + "?action=" + action, params);
        return answer == null ? null : new JSONObject(answer);
    }

    public NoticeDto queryNoticeList(String uid, int page) {
        try {
            JSONObject json = queryPage("notice", uid, page);
            return json == null ? null : new NoticeDto(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public PmDto queryPmList(int uid, int page) {
        try {
            JSONObject json = queryPage("list", String.valueOf(uid), page);
            return json == null ? null : new PmDto(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public PromptDto queryPrompt(String uid, int page) {
        try {
            JSONObject json = queryPage("prompt", uid, page);
            return json == null ? null : new PromptDto(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
