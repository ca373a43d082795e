// Part of the backend stand-in (see StandInServer): the forum server's account endpoints.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserApi {
    static final String API = "bbs.forum.example/api/user.php";

    static void register(final StandInServer server) {
        server.route(API + "?action=login", request -> {
            JSONObject user = findUser(server, request.param("username"));
            if (user == null) {
                return new JSONObject().put("code", 0).put("msg", "用户不存在");
            }
            if (!user.getString("password").equals(request.param("password"))) {
                return new JSONObject().put("code", 0).put("msg", "密码错误");
            }
            return new JSONObject().put("code", 1).put("uid", user.getString("uid"))
                    .put("username", user.getString("username"));
        });
    }

    /** The user with this name in the store, or null. */
    static JSONObject findUser(StandInServer server, String userName) throws JSONException {
        JSONArray users = server.store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(userName)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
