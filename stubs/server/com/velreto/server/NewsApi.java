// Part of the backend stand-in (see StandInServer): the news server's endpoints.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class NewsApi {
    static final String API = "app.citynews.example/api/index.php";

    static void register(final StandInServer server) {
        // The channel list the app fetches at start.
        server.route(API + "?action=channel", request ->
                new JSONObject().put("list", server.store.getJSONArray("channels")));
        // A page of a channel's titles, newest first: "limit" rows after "lastArticleId".
        server.route(API + "?action=list", request -> {
            String last = request.param("lastArticleId");
            int limit = Integer.parseInt(request.param("limit"));
            JSONArray page = new JSONArray();
            // The first page opens with the channel's ad banners.
            JSONArray banners = server.store.getJSONArray("banners");
            for (int i = 0; (last == null || last.isEmpty()) && i < banners.length(); i++) {
                if (banners.getJSONObject(i).getString("typeid").equals(request.param("typeid"))) {
                    page.put(banners.getJSONObject(i));
                }
            }
            for (JSONObject article : articles(server, request.param("typeid"))) {
                if (page.length() < limit && (last == null || last.isEmpty()
                        || article.getInt("id") < Integer.parseInt(last))) {
                    page.put(new JSONObject().put("id", article.getInt("id"))
                            .put("typeid", article.getString("typeid"))
                            .put("title", article.getString("title"))
                            .put("description", article.getString("description"))
                            .put("pic", article.getString("pic"))
                            .put("datetime", article.getString("datetime"))
                            .put("assignShare", article.getInt("assignShare"))
                            .put("adtype", "-1"));
                }
            }
            return new JSONObject().put("list", page);
        });
        // One article of a channel, with its neighbours in the channel's order.
        server.route(API + "?action=content", request -> {
            List<JSONObject> list = articles(server, request.param("typeid"));
            for (int i = 0; i < list.size(); i++) {
                JSONObject a = list.get(i);
                if (String.valueOf(a.getInt("id")).equals(request.param("articleId"))) {
                    return new JSONObject().put("id", String.valueOf(a.getInt("id")))
                            .put("typeid", a.getString("typeid"))
                            .put("title", a.getString("title"))
                            .put("content", a.getString("content"))
                            .put("source", a.getString("source"))
                            .put("time", a.getString("datetime"))
                            .put("shareImageUrl", a.getString("pic"))
                            .put("assignShare", a.getInt("assignShare"))
                            .put("linkcontent", "")
                            .put("preId", i == 0 ? "-1" : neighbour(list, i - 1))
                            .put("nextId", i == list.size() - 1 ? "-1" : neighbour(list, i + 1));
                }
            }
            return new JSONObject().put("errorid", 0);
        });
        // A channel's special topic.
        server.route(API + "?action=special", request -> {
            JSONArray topics = server.store.getJSONArray("specialtopics");
            for (int i = 0; i < topics.length(); i++) {
                if (topics.getJSONObject(i).getString("typeid").equals(request.param("typeid"))) {
                    return topics.getJSONObject(i);
                }
            }
            return new JSONObject().put("errorid", 0);
        });
        // A reader's news submission (投稿), anonymous when it carries no uid.
        server.route(API + "?action=tougao", request -> {
            if (isBlank(request.param("title")) || isBlank(request.param("content"))) {
                return new JSONObject().put("errorid", 0).put("msg", "标题和内容不能为空");
            }
            JSONObject post = new JSONObject().put("typeid", request.param("typeid"))
                    .put("title", request.param("title"))
                    .put("content", request.param("content"))
                    .put("uid", request.params.getOrDefault("uid", ""))
                    .put("uname", request.params.getOrDefault("uname", ""));
            server.store.getJSONArray("submissions").put(post);
            return new JSONObject().put("errorid", 1);
        });
    }

    /** The channel's articles, newest (highest id) first. */
    static List<JSONObject> articles(StandInServer server, String typeid)
            throws JSONException {
        JSONArray all = server.store.getJSONArray("articles");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("typeid").equals(typeid)) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return list;
    }

    private static String neighbour(List<JSONObject> list, int i) throws JSONException {
        return String.valueOf(list.get(i).getInt("id"));
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
