// Part of the backend stand-in (see StandInServer): the mall server's cars street. Its
// categories, the car shops of a category and their sales contacts; a promotion of any store;
// and the news server's comments on an article and its favourite summary, which only the
// promotions call. Car shops and their goods are stores and goods of the mall (ShopApi).
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class CarsApi {

    static void register(final StandInServer server) {
        server.route(ShopApi.API + "?m=street&c=cate", request ->
                new JSONObject().put("list", server.store.getJSONArray("car_cates")));
        // The car shops of a category, which is their street type, a page of ten.
        server.route(ShopApi.API + "?m=car&c=list", request -> ShopApi.storeList(server,
                "car_stores", request.param("cate_id"), request.param("page")));
        // The sales contacts of the car shop of the owner.
        server.route(ShopApi.API + "?m=car&c=customerservice", request -> {
            JSONObject shop = ShopApi.find(server, "car_stores", "ownerid",
                    request.param("ownerid"));
            String storeId = shop == null ? null : shop.getString("storeid");
            List<JSONObject> contacts = new ArrayList<JSONObject>();
            for (JSONObject contact : ShopApi.list(server, "car_contacts")) {
                if (contact.getString("storeid").equals(storeId)) {
                    contacts.add(contact);
                }
            }
            return new JSONObject().put("list", new JSONArray(contacts));
        });
        // A promotion as an article of its store, with the promotions beside it in the store's
        // list, the newest first ("-1" at either end).
        server.route(ShopApi.API + "?m=activity&c=detail", request -> {
            List<JSONObject> acts = new ArrayList<JSONObject>();
            for (JSONObject act : ShopApi.list(server, "shop_activities")) {
                if (act.getString("storeid").equals(request.param("storeid"))) {
                    acts.add(act);
                }
            }
            acts.sort(Comparator.comparingInt(a -> -a.optInt("id")));
            for (int i = 0; i < acts.size(); i++) {
                JSONObject act = acts.get(i);
                if (act.getString("id").equals(request.param("id"))) {
                    return new JSONObject().put("id", act.getString("id"))
                            .put("typeid", act.getString("storeid"))
                            .put("channeltype", act.getString("storeid"))
                            .put("title", act.getString("title"))
                            .put("time", act.getString("datetime"))
                            .put("content", act.getString("content"))
                            .put("linkcontent", act.optString("linkcontent"))
                            .put("preId", i == 0 ? "-1" : acts.get(i - 1).getString("id"))
                            .put("nextId", i == acts.size() - 1 ? "-1" : acts.get(i + 1).getString("id"));
                }
            }
            return new JSONObject().put("code", 0);
        });
        server.route(NewsApi.API + "?action=getcomment", request -> WalletApi.commentPage(server,
                "car_comments", request.param("articleid"), request.param("lastCommentId")));
        server.route(NewsApi.API + "?action=sendcomment", request -> WalletApi.addComment(server,
                "car_comments", activity(server, request.param("articleid")) != null, request));
        server.route(NewsApi.API + "?action=oneArticle", request -> {
            JSONObject act = activity(server, request.param("articleId"));
            return act == null ? new JSONObject().put("code", 0) : new JSONObject()
                    .put("description", act.getString("description")).put("url", act.getString("pic"));
        });
    }

    static JSONObject activity(StandInServer server, String id) throws JSONException {
        return ShopApi.find(server, "shop_activities", "id", id);
    }
}
