// Part of the backend stand-in (see StandInServer): the wallet's prizes, the comments on prizes
// and offers, the coin exchanges, and the special offers.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class WalletApi {
    static final String API = "app.citynews.example/api/wallet.php";
    static final int COMMENT_PAGE = 10;

    static void register(final StandInServer server) {
        // The prizes, grouped in the order their groups first appear.
        server.route(API + "?action=list", request -> {
            Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
            JSONArray prizes = server.store.getJSONArray("prizes");
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.getJSONObject(i);
                String group = prize.getString("group");
                if (!groups.containsKey(group)) {
                    groups.put(group, new JSONArray());
                }
                groups.get(group).put(new JSONObject().put("id", prize.getInt("id"))
                        .put("typeid", prize.getString("typeid"))
                        .put("title", prize.getString("title")).put("pic", prize.getString("pic"))
                        .put("score", prize.getString("score"))
                        .put("worth", prize.getString("worth"))
                        .put("number", prize.getString("number"))
                        .put("assignShare", prize.getInt("assignShare")));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
                list.put(new JSONObject().put("nodename", e.getKey()).put("articlelist", e.getValue()));
            }
            return new JSONObject().put("list", list);
        });
        // A prize's article.
        server.route(API + "?action=content", request -> {
            JSONObject prize = findPrize(server, request.param("articleid"));
            return prize == null ? new JSONObject().put("code", 0) : prize;
        });
        // A page of a prize's or an offer's comments, newest first, after lastcommentid.
        server.route(API + "?action=getcomment", request -> commentPage(server, "prizecomments",
                request.param("articleid"), request.param("lastcommentid")));
        // A new comment, or a reply to one, by a known user on a known prize or offer.
        server.route(API + "?action=sendcomment", request -> addComment(server, "prizecomments",
                findPrize(server, request.param("articleid")) != null
                        || ShopApi.find(server, "offers", "id", request.param("articleid")) != null,
                request));
        // Exchanges a prize for the user's coins: refused when they are short or none is left.
        server.route(API + "?action=exchange", request -> {
            JSONObject user = UserApi.findUid(server, request.param("uid"));
            JSONObject prize = findPrize(server, request.param("articleid"));
            if (user == null || prize == null) {
                return new JSONObject().put("code", 0).put("msg", "兑换失败，请稍后再试");
            }
            int coins = Integer.parseInt(user.getString("extcredits2"));
            int score = Integer.parseInt(prize.getString("score"));
            int number = Integer.parseInt(prize.getString("number"));
            if (number <= 0) {
                return new JSONObject().put("code", 0).put("msg", "奖品已兑完");
            }
            if (coins < score) {
                return new JSONObject().put("code", 0).put("msg", "金币不足，无法兑换");
            }
            user.put("extcredits2", String.valueOf(coins - score));
            prize.put("number", String.valueOf(number - 1));
            server.store.getJSONArray("exchanges").put(new JSONObject()
                    .put("uid", user.getString("uid")).put("articleid", prize.getString("id"))
                    .put("realname", request.param("realname"))
                    .put("phone", request.param("phone")).put("address", request.param("address")));
            return new JSONObject().put("code", 1).put("msg", "兑换成功")
                    .put("extcredits2", user.getString("extcredits2"));
        });
        // The special offers.
        server.route(API + "?action=tehui", request ->
                new JSONObject().put("list", server.store.getJSONArray("offers")));
    }

    /** A page of the article's comments in the store's key, newest first, after "last". */
    static JSONObject commentPage(StandInServer server, String key, String articleId,
            String last) throws JSONException {
        JSONArray comments = server.store.getJSONArray(key);
        JSONArray page = new JSONArray();
        for (int i = comments.length() - 1; i >= 0 && page.length() < COMMENT_PAGE; i--) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getString("articleid").equals(articleId)
                    && (last == null || c.getInt("commentid") < Integer.parseInt(last))) {
                page.put(c);
            }
        }
        return new JSONObject().put("list", page);
    }

    /** Adds a comment, or a reply to one, by a known user on a known article to the key. */
    static JSONObject addComment(StandInServer server, String key, boolean articleKnown,
            StandInServer.Request request) throws JSONException {
        String content = request.param("content");
        JSONObject user = UserApi.findUid(server, request.param("userid"));
        if (user == null || !articleKnown || content == null || content.trim().isEmpty()) {
            return new JSONObject().put("code", 0);
        }
        JSONArray comments = server.store.getJSONArray(key);
        int id = comments.length() == 0 ? 1
                : comments.getJSONObject(comments.length() - 1).getInt("commentid") + 1;
        comments.put(new JSONObject().put("commentid", id)
                .put("articleid", request.param("articleid"))
                .put("uid", user.getString("uid")).put("username", user.getString("username"))
                .put("content", content)
                .put("dateline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        .format(new Date()))
                .put("replyuid", value(request.param("replyuid")))
                .put("replyuname", value(request.param("replyuname")))
                .put("replymsg", value(request.param("replymsg"))));
        return new JSONObject().put("code", 1);
    }

    static JSONObject findPrize(StandInServer server, String id) throws JSONException {
        JSONArray prizes = server.store.getJSONArray("prizes");
        for (int i = 0; i < prizes.length(); i++) {
            if (prizes.getJSONObject(i).getString("id").equals(id)) {
                return prizes.getJSONObject(i);
            }
        }
        return null;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }
}
