// Part of the backend stand-in (see StandInServer): the forum server's account endpoints and the
// users' avatars.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

class UserApi {
    static final String API = "bbs.forum.example/api/user.php";
    /** The growth (extcredits4) that ends each user group; a user is in the first not reached. */
    private static final int[] EXP_LIMITS = { 50, 200, 500, 1000, 3000, 10000 };

    static void register(final StandInServer server) {
        server.route(API + "?action=login", request -> {
            JSONObject user = findUser(server, request.param("username"));
            if (user == null) {
                return fail("用户不存在");
            }
            if (!user.getString("password").equals(request.param("password"))) {
                return fail("密码错误");
            }
            return profile(user);
        });
        server.route(API + "?action=register", request -> {
            String name = request.param("username");
            if (findUser(server, name) != null) {
                return fail("用户名已存在");
            }
            JSONArray users = server.store.getJSONArray("users");
            int uid = 0;
            for (int i = 0; i < users.length(); i++) {
                uid = Math.max(uid, users.getJSONObject(i).getInt("uid"));
            }
            JSONObject user = new JSONObject().put("uid", String.valueOf(uid + 1))
                    .put("username", name).put("password", request.param("password"))
                    .put("sign", "").put("extcredits2", "0").put("extcredits4", "0")
                    .put("normaluser", "true").putOpt("invitecode", request.param("invitecode"));
            users.put(user);
            return profile(user);
        });
        server.route(API + "?action=userinfo", request -> {
            JSONObject user = findUid(server, request.param("uid"));
            return user == null ? fail("用户不存在") : profile(user);
        });
        // A device user (normaluser "false") chooses a real name and password.
        server.route(API + "?action=modify", request -> {
            JSONObject user = findUid(server, request.param("uid"));
            JSONObject other = findUser(server, request.param("username"));
            if (user == null) {
                return fail("用户不存在");
            }
            if (other != null && other != user) {
                return fail("用户名已存在");
            }
            user.put("username", request.param("username"))
                    .put("password", request.param("password")).put("normaluser", "true");
            return profile(user);
        });
        // The profile editor: the signature and, in the file part "Filedata", a new avatar.
        server.route(API + "?action=update", request -> {
            JSONObject user = findUid(server, request.param("uid"));
            if (user == null) {
                return fail("用户不存在");
            }
            user.putOpt("sign", request.param("sign"));
            keepAvatar(user, request.files.get("Filedata"));
            return new JSONObject().put("code", 1);
        });
        // The registration's avatar upload, answered with one line: "1" done, "-2" failed.
        server.route(API + "?action=uploadavatar", request -> {
            JSONObject user = findUid(server, request.param("uid"));
            byte[] avatar = request.files.get("Filedata");
            if (user == null || avatar == null) {
                return "-2";
            }
            keepAvatar(user, avatar);
            return "1";
        });
        // The user's credit log (the awards of CreditsApi), grouped by day, newest first.
        server.route("bbs.forum.example/api/mapi.php?m=creditLog&c=credit", request -> {
            JSONObject credits = server.store.getJSONObject("credits");
            JSONArray log = credits.getJSONArray("log");
            JSONArray groups = new JSONArray();
            JSONObject group = null;
            for (int i = log.length() - 1; i >= 0; i--) {
                JSONObject entry = log.getJSONObject(i);
                if (!entry.getString("uid").equals(request.param("uid"))) {
                    continue;
                }
                if (group == null || !group.getString("notename").equals(entry.getString("date"))) {
                    group = new JSONObject().put("notename", entry.getString("date"))
                            .put("list", new JSONArray());
                    groups.put(group);
                }
                group.getJSONArray("list").put(new JSONObject()
                        .put("dateline", entry.getString("date"))
                        .put("optname", credits.getJSONObject("rules")
                                .getJSONObject(entry.getString("action")).getString("rulename"))
                        .put("extcredits2", "+" + entry.getInt("extcredits2"))
                        .put("extcredits4", "+" + entry.getInt("extcredits4")));
            }
            return new JSONObject().put("code", 1).put("list", groups);
        });
        // Every user's avatar, as the app addresses it (HttpQuery.getUserHead).
        server.route("bbs.forum.example/avatar.php", request -> {
            JSONObject user = findUid(server, request.param("uid"));
            String avatar = user == null ? null : user.optString("avatardata", null);
            return avatar == null ? server.placeholder : Base64.getDecoder().decode(avatar);
        });
    }

    /** The user's profile as the app reads it (UserManager, BBSService.getUserInfoDto). */
    static JSONObject profile(JSONObject user) throws JSONException {
        String uid = user.getString("uid");
        int exp = user.optInt("extcredits4");
        int group = 0;
        while (group < EXP_LIMITS.length - 1 && exp >= EXP_LIMITS[group]) {
            group++;
        }
        return new JSONObject().put("code", 1).put("uid", uid)
                .put("username", user.getString("username"))
                .put("avatar", "http://bbs.forum.example/avatar.php?uid=" + uid)
                .put("sign", user.optString("sign"))
                .put("extcredits2", user.optString("extcredits2", "0"))
                .put("extcredits4", String.valueOf(exp)).put("explimit", EXP_LIMITS[group])
                .put("groupicon", "http://bbs.forum.example/images/group/" + (group + 1) + ".png")
                .put("threads", user.optInt("threads")).put("replies", user.optInt("replies"))
                .put("normaluser", user.optString("normaluser", "true"));
    }

    private static void keepAvatar(JSONObject user, byte[] avatar) throws JSONException {
        if (avatar != null) {
            user.put("avatardata", Base64.getEncoder().encodeToString(avatar));
        }
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    /** The user with this name in the store, or null. */
    static JSONObject findUser(StandInServer server, String userName) throws JSONException {
        return find(server, "username", userName);
    }

    /** The user with this uid in the store, or null. */
    static JSONObject findUid(StandInServer server, String uid) throws JSONException {
        return find(server, "uid", uid);
    }

    private static JSONObject find(StandInServer server, String key, String value)
            throws JSONException {
        JSONArray users = server.store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString(key).equals(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
