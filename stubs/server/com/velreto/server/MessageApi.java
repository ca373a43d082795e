// Part of the backend stand-in (see StandInServer): the push server's chat delivery and pushed
// notices and prompts, and the forum server's private messages, notices and prompts with their
// unread counts.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageApi {
    static final String COMET = "push.citynews.example/comet.php";
    static final String VOICE = "push.citynews.example/voice.php";
    static final String PM = "bbs.forum.example/api/pm.php";
    static final int PAGE_SIZE = 10;

    static void register(final StandInServer server) {
        final JSONObject store = server.store;
        server.route(COMET + "?action=send", request -> {
            JSONObject from = user(store, request.param("from"));
            JSONObject to = user(store, request.param("to"));
            if (from == null || to == null) {
                return new JSONObject().put("code", 0).put("msg", "用户不存在");
            }
            JSONArray chats = store.getJSONArray("chats");
            JSONObject chat = new JSONObject().put("msgid", chats.length() + 1)
                    .put("from", from.getString("uid")).put("to", to.getString("uid"))
                    .put("type", Integer.parseInt(request.param("type")))
                    .put("time", System.currentTimeMillis()).put("delivered", false);
            if (chat.getInt("type") == 2) {
                chat.put("speechtime", Integer.parseInt(request.param("speechtime")))
                        .put("voice", request.param("voice"));
            } else {
                chat.put("content", request.param("content"));
            }
            chats.put(chat);
            return new JSONObject().put("code", 1).put("msgid", chat.getInt("msgid"))
                    .put("time", chat.getLong("time"));
        });
        server.route(VOICE, request -> {
            JSONObject chat = store.getJSONArray("chats")
                    .getJSONObject(Integer.parseInt(request.param("msgid")) - 1);
            return Base64.getDecoder().decode(chat.getString("voice"));
        });
        server.route(COMET + "?action=poll", request -> {
            String uid = request.param("uid");
            JSONArray list = new JSONArray();
            for (JSONObject chat : items(store, "chats", "to", uid)) {
                if (chat.getBoolean("delivered")) {
                    continue;
                }
                chat.put("delivered", true);
                JSONObject from = user(store, chat.getString("from"));
                JSONObject item = new JSONObject().put("class", 1)
                        .put("msgid", chat.getInt("msgid")).put("from", from.getString("uid"))
                        .put("fromname", from.getString("username"))
                        .put("fromavatar", avatar(from))
                        .put("type", chat.getInt("type")).put("time", chat.getLong("time"));
                if (chat.getInt("type") == 2) {
                    item.put("speechtime", chat.getInt("speechtime")).put("voice",
                            "http://" + VOICE + "?msgid=" + chat.getInt("msgid"));
                } else {
                    item.put("content", chat.getString("content"));
                }
                list.put(item);
            }
            for (JSONObject prompt : unpushed(store, "prompts", uid)) {
                list.put(new JSONObject().put("class", 2).put("title", prompt.getString("title"))
                        .put("message", prompt.getString("subject"))
                        .put("author", prompt.getString("author"))
                        .put("avatar", avatar(user(store, prompt.getString("authorid"))))
                        .put("url", "http://bbs.forum.example/forum.php?mod=viewthread&tid="
                                + prompt.getInt("tid") + "&page=" + prompt.getInt("page"))
                        .put("time", prompt.getLong("dateline") * 1000));
            }
            for (JSONObject notice : unpushed(store, "notices", uid)) {
                list.put(new JSONObject().put("class", 3).put("title", notice.getString("author"))
                        .put("message", notice.getString("note"))
                        .put("time", notice.getLong("dateline") * 1000));
            }
            return new JSONObject().put("list", list)
                    .put("newpm", unread(items(store, "pms", "msgtoid", uid)))
                    .put("newprompt", unread(items(store, "prompts", "uid", uid)))
                    .put("newnotice", unread(items(store, "notices", "uid", uid)));
        });
        server.route(PM + "?action=send", request -> {
            String message = request.param("message");
            if (message == null || message.isEmpty()
                    || user(store, request.param("touid")) == null) {
                return new JSONObject().put("code", 0);
            }
            JSONArray pms = store.getJSONArray("pms");
            pms.put(new JSONObject().put("pmid", pms.length() + 1)
                    .put("msgfromid", request.param("fromuid"))
                    .put("msgtoid", request.param("touid")).put("message", message)
                    .put("dateline", System.currentTimeMillis() / 1000).put("isnew", 1));
            return new JSONObject().put("code", 1);
        });
        server.route(PM + "?action=view", request -> {
            String uid = request.param("uid");
            String other = request.param("touid");
            List<JSONObject> thread = new ArrayList<JSONObject>();
            for (JSONObject pm : items(store, "pms", null, null)) {
                String from = pm.getString("msgfromid");
                String to = pm.getString("msgtoid");
                if (from.equals(uid) && to.equals(other) || from.equals(other) && to.equals(uid)) {
                    thread.add(pm);
                    if (to.equals(uid)) {
                        pm.put("isnew", 0);
                    }
                }
            }
            // page 1 is the latest, each page oldest first
            thread.sort(Comparator.comparingLong(pm -> pm.optLong("dateline")));
            int page = page(request);
            int pages = Math.max(1, (thread.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            int end = Math.max(0, thread.size() - (page - 1) * PAGE_SIZE);
            JSONArray list = new JSONArray();
            for (JSONObject pm : thread.subList(Math.max(0, end - PAGE_SIZE), end)) {
                list.put(new JSONObject().put("msgfromid", pm.getString("msgfromid"))
                        .put("message", pm.getString("message"))
                        .put("dateline", String.valueOf(pm.getLong("dateline")))
                        .put("realavatar", avatar(user(store, pm.getString("msgfromid")))));
            }
            return new JSONObject().put("page", page).put("pages", pages).put("list", list);
        });
        // A row per conversation: its latest message, new while any received in it is unread.
        server.route(PM + "?action=list", request -> {
            String uid = request.param("uid");
            Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
            for (JSONObject pm : items(store, "pms", null, null)) {
                boolean received = pm.getString("msgtoid").equals(uid);
                if (!received && !pm.getString("msgfromid").equals(uid)) {
                    continue;
                }
                JSONObject from = user(store, pm.getString("msgfromid"));
                JSONObject to = user(store, pm.getString("msgtoid"));
                String other = (received ? from : to).getString("uid");
                JSONObject last = rows.get(other);
                int isnew = Math.max(received ? pm.getInt("isnew") : 0,
                        last == null ? 0 : last.getInt("isnew"));
                if (last != null && last.getLong("dateline") > pm.getLong("dateline")) {
                    last.put("isnew", isnew);
                    continue;
                }
                rows.put(other, new JSONObject().put("msgfromid", from.getString("uid"))
                        .put("msgfrom", from.getString("username"))
                        .put("msgtoid", to.getString("uid")).put("msgto", to.getString("username"))
                        .put("avatar", avatar(received ? from : to))
                        .put("message", pm.getString("message"))
                        .put("dateline", pm.getLong("dateline")).put("isnew", isnew));
            }
            return latestFirst(new ArrayList<JSONObject>(rows.values()), page(request));
        });
        // The user's notices and prompts, which count as read once listed.
        server.route(PM + "?action=notice", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject notice : items(store, "notices", "uid", request.param("uid"))) {
                rows.add(new JSONObject().put("author", notice.getString("author"))
                        .put("note", notice.getString("note"))
                        .put("dateline", notice.getLong("dateline"))
                        .put("isnew", notice.getInt("isnew")));
                notice.put("isnew", 0);
            }
            return latestFirst(rows, page(request));
        });
        server.route(PM + "?action=prompt", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject prompt : items(store, "prompts", "uid", request.param("uid"))) {
                rows.add(new JSONObject().put("tid", prompt.getInt("tid"))
                        .put("page", prompt.getInt("page"))
                        .put("avatar", avatar(user(store, prompt.getString("authorid"))))
                        .put("author", prompt.getString("author"))
                        .put("title", prompt.getString("title"))
                        .put("subject", prompt.getString("subject"))
                        .put("dateline", prompt.getLong("dateline"))
                        .put("isnew", prompt.getInt("isnew")));
                prompt.put("isnew", 0);
            }
            return latestFirst(rows, page(request));
        });
    }

    /** The user with this uid in the store, or null. */
    static JSONObject user(JSONObject store, String uid) throws JSONException {
        List<JSONObject> users = items(store, "users", "uid", uid);
        return users.isEmpty() ? null : users.get(0);
    }

    /** The user's avatar, where the user server serves it. */
    static String avatar(JSONObject user) throws JSONException {
        return "http://bbs.forum.example/avatar.php?uid=" + user.getString("uid");
    }

    /** The items of the store's array whose field has the value; all of them for a null field. */
    static List<JSONObject> items(JSONObject store, String key, String field, String value)
            throws JSONException {
        JSONArray array = store.getJSONArray(key);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (field == null || item.optString(field).equals(value)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The user's notices or prompts not pushed yet; they count as pushed from now on. */
    static List<JSONObject> unpushed(JSONObject store, String key, String uid)
            throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject item : items(store, key, "uid", uid)) {
            if (!item.optBoolean("pushed")) {
                item.put("pushed", true);
                items.add(item);
            }
        }
        return items;
    }

    static int unread(List<JSONObject> items) {
        int count = 0;
        for (JSONObject item : items) {
            count += item.optInt("isnew");
        }
        return count;
    }

    static int page(StandInServer.Request request) {
        String page = request.param("page");
        return page == null ? 1 : Math.max(1, Integer.parseInt(page));
    }

    /** The page of the rows, the latest first: {page, pages, list}. */
    static JSONObject latestFirst(List<JSONObject> rows, int page) throws JSONException {
        rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("dateline")).reversed());
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int start = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return new JSONObject().put("page", page).put("pages", pages)
                .put("list", new JSONArray(rows.subList(start, Math.min(rows.size(),
                        start + PAGE_SIZE))));
    }
}
