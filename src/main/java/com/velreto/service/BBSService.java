/*
 * Wraps the forum server's requests: user profile, private messages, notices and prompts, thread
 * lists, thread pages, posting and favourites. Each call goes through NetUtil and blocks until the
 * answer arrives. The answer is parsed with org.json into the app's DTOs. Failure is reported by
 * value, not by exception: null, false, an empty list, or a list holding "error", depending on the
 * method. forumGet and isDone are the shared helpers for thread requests and for answers that only
 * carry a code.
 */
package com.velreto.service;

import com.velreto.dto.BBSContent;
import com.velreto.dto.BBSContentDtoWithForumName;
import com.velreto.dto.BBSListDto;
import com.velreto.dto.BBSSectionDataDto;
import com.velreto.dto.BBSSendMessageContent;
import com.velreto.dto.NoticeDto;
import com.velreto.dto.PmDto;
import com.velreto.dto.PromptDto;
import com.velreto.dto.UserCommentDto;
import com.velreto.dto.UserInfoDto;
import com.velreto.dto.UserThreadDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum server's requests. Every call blocks, so it runs off the UI thread.
 */
public class BBSService {
    private static BBSService instance;

    /**
     * Lazily created and synchronized, so concurrent first calls still share one instance.
     */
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
        // uid is sent as its decimal string; sign is sent as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        params.put("sign", sign);
        // The avatar goes in the multipart part named "Filedata"; the raw answer is returned for
        // the caller to check.
        return NetUtil.postMultipart(HttpQuery.USER_URL + "?action=update", params, "Filedata",
                avatar);
    }

    /** The user's profile as the server sends it (JSON); null when it can't be had. */
    public String refreshUserInfo(int uid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        String json = NetUtil.httpPost(HttpQuery.USER_URL + "?action=userinfo", params);
        // The JSON is returned only when getUserInfoDto accepts it, so a caller can store it and
        // parse it again later.
        return getUserInfoDto(json) == null ? null : json;
    }

    /** The profile in an answer of refreshUserInfo; null when it holds none. */
    public UserInfoDto getUserInfoDto(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject profile = new JSONObject(json);
            // optInt gives 0 for a missing code, so only an explicit code 1 yields a profile;
            // malformed JSON yields null.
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
        // The params map is sent as query parameters as given; nothing is added here.
        return NetUtil.httpGet(PM_URL + "?action=view", params);
    }

    /** The messages of getMessageContent's answer, oldest first; empty when there are none. */
    public List<BBSSendMessageContent> getMessageContentList(String content) {
        List<BBSSendMessageContent> list = new ArrayList<BBSSendMessageContent>();
        if (content == null) {
            return list;
        }
        // Strict getters are used, so one missing key in any message throws, and the clear below
        // returns an empty list instead of part of it.
        try {
            JSONObject json = new JSONObject(content);
            JSONArray items = json.getJSONArray("list");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Each message carries a copy of the answer's page and pages, taken from the top
                // level.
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
            // getInt throws when code is missing or not a number, so such answers count as not
            // sent.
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
        // A malformed answer throws JSONException out of here; each caller catches it and returns
        // null, so null covers both cases.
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
            // The numeric uid is turned into the same string form the other two queries take.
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

    /** The forum's threads and posts. */
    private static final String FORUM_URL = HttpQuery.BBS_HOST + "/api/forum.php";

    /**
     * One page of a forum's threads: fid, page, and optionally filter and orderby. Null when the
     * server can't be reached.
     */
    public BBSListDto queryBBSList(Map<String, String> params) {
        JSONObject json = forumGet("list", params);
        if (json == null) {
            return null;
        }
        List<BBSSectionDataDto> list = new ArrayList<BBSSectionDataDto>();
        // A missing "list" gives an empty page, not null.
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new BBSSectionDataDto(array.optJSONObject(i)));
        }
        // optInt gives 0 for a missing page or pages.
        return new BBSListDto(json.optString("forumname"), list, json.optInt("page"),
                json.optInt("pages"));
    }

    /**
     * The posts (BBSContent) of one page of a thread: tid, and optionally page, authorid (only
     * that author's posts), ordertype "1" (newest first) and gsm. An empty list when they can't
     * be had.
     */
    public List getDataContent(Map params) {
        // thread never returns null, so this gives an empty list when the request fails.
        return thread(params).getList();
    }

    /** The first page of a thread and its forum's name; the list is empty when it can't be had. */
    public static BBSContentDtoWithForumName getContentWithForumName(String tid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("tid", tid);
        // Goes through the shared instance, so this static helper uses the same request code as
        // getDataContent.
        return getInstance().thread(params);
    }

    private BBSContentDtoWithForumName thread(Map<?, ?> params) {
        ArrayList<BBSContent> list = new ArrayList<BBSContent>();
        JSONObject json = forumGet("thread", params);
        if (json == null) {
            // A null forum name marks an unreachable server; a reachable answer without
            // "forumname" gives "" instead.
            return new BBSContentDtoWithForumName(list, null);
        }
        String forumName = json.optString("forumname");
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Every post carries a copy of the answer's page, pages and forum name.
            list.add(new BBSContent(array.optJSONObject(i), json.optString("page"),
                    json.optString("pages"), forumName));
        }
        return new BBSContentDtoWithForumName(list, forumName);
    }

    /** Keeps the thread among the user's favourites; true when the server took it. */
    public boolean favoritePost(String uid, String tid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("tid", tid);
        return isDone(NetUtil.httpPost(FORUM_URL + "?action=favorite", params));
    }

    /** Starts a thread: uid, username, fid, subject, message and files (picture paths). */
    public boolean sendNewSubjectWithPic(Map<String, Object> param) {
        return postWithPic("newthread", param);
    }

    /**
     * Replies to a thread: uid, username, tid, reuserid, message, files, and for a reply to one
     * floor reply_floor, replyuid and reply_pid.
     */
    public boolean sendReSubjectWithPic(Map<String, Object> param) {
        return postWithPic("reply", param);
    }

    private boolean postWithPic(String action, Map<String, Object> param) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Map<String, File> files = new LinkedHashMap<String, File>();
        // Iterates in the map's own order; a LinkedHashMap keeps the caller's field order in the
        // request.
        for (Map.Entry<String, Object> e : param.entrySet()) {
            if (e.getValue() instanceof List) {
                // Each List value becomes file parts numbered by the running count, so numbering
                // continues across lists. For example, files [a.jpg, b.jpg] become file0 and
                // file1.
                for (Object path : (List<?>) e.getValue()) {
                    files.put("file" + files.size(), new File(String.valueOf(path)));
                }
            } else if (e.getValue() != null) {
                // Null values are left out entirely; any other value is sent as its string form.
                fields.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return isDone(NetUtil.postMultipart(FORUM_URL + "?action=" + action, fields, files));
    }

    /**
     * A page of the threads a user started (UserThreadDto): uid, page. When they can't be had,
     * a list holding the String "error".
     */
    public List getUserThread(Map<String, String> param) {
        List list = new ArrayList();
        // On failure userList puts "error" into this same list, so callers can tell a failed
        // request from an empty page.
        JSONArray array = userList("userthread", param, list);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new UserThreadDto(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * A page of the replies a user wrote (UserCommentDto): uid, page. When they can't be had, a
     * list holding the String "error".
     */
    public List getUserCommentList(Map<String, String> param) {
        List list = new ArrayList();
        JSONArray array = userList("userreply", param, list);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new UserCommentDto(array.optJSONObject(i)));
        }
        return list;
    }

    private JSONArray userList(String action, Map<String, String> param, List list) {
        JSONObject json = forumGet(action, param);
        if (json == null) {
            // The marker goes into the caller's list as a side effect; a missing "list" key
            // returns null with no marker, so the result is just empty.
            list.add("error");
            return null;
        }
        return json.optJSONArray("list");
    }

    private static JSONObject forumGet(String action, Map<?, ?> params) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            // String.valueOf turns a null value into the text "null", which is sent as it stands.
            query.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        // Put last, so it overrides any "action" the caller passed.
        query.put("action", action);
        String answer = NetUtil.httpGet(FORUM_URL, query);
        try {
            // Null covers both an unreachable server and an answer that isn't a JSON object.
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isDone(String answer) {
        try {
            // optInt gives 0 for a missing code, so only an explicit code 1 counts as done.
            return answer != null && new JSONObject(answer).optInt("code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
