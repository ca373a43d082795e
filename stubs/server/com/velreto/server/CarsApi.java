// Part of the backend stand-in (see StandInServer): the mall server's cars street, with its
// categories, car shops, their goods, promotions and sales contacts.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CarsApi {
    static final String API = "mall.shop.example/mapi/2.2/cars.php";
    static final String IMG = "http://img.mall.shop.example/";
    static final int PAGE_SIZE = 10;

    static void register(final StandInServer server) {
        server.route(API + "?action=cates", request ->
                new JSONObject().put("list", server.store.getJSONArray("carCates")));

        // The shops of one category, a page of ten.
        server.route(API + "?action=shops", request -> {
            JSONArray stores = new JSONArray();
            for (JSONObject shop : where(server, "carShops", "cate_id", request.param("cate_id"))) {
                stores.put(new JSONObject().put("store_id", shop.getString("store_id"))
                        .put("store_name", shop.getString("store_name"))
                        .put("store_logo", IMG + "store/" + shop.getString("store_id") + ".png")
                        .put("description", shop.getString("description"))
                        .put("type", shop.getString("type")));
            }
            return new JSONObject().put("storelist", page(stores, request.param("page")));
        });

        // One car or service, with its pictures, parameters and the shop owner to contact.
        server.route(API + "?action=goods", request -> {
            JSONObject item = one(server, "carGoods", "goods_id", request.param("goods_id"));
            if (item == null) {
                return null;
            }
            JSONObject shop = one(server, "carShops", "store_id", item.getString("store_id"));
            return new JSONObject(item.toString()).put("type", shop.getString("type"))
                    .put("default_image", item.getJSONArray("images").getString(0))
                    .put("ownerid", shop.getString("store_id"))
                    .put("ownername", shop.getString("store_name"))
                    .put("ownertel", shop.getString("tel"));
        });

        // A shop's promotions, newest first; with "lastid" the ten that follow that id.
        server.route(API + "?action=activitys", request -> {
            String lastId = request.param("lastid");
            JSONArray list = new JSONArray();
            for (JSONObject act : activitys(server, request.param("storeid"))) {
                if (list.length() < PAGE_SIZE && (lastId == null || lastId.isEmpty()
                        || act.getInt("id") < Integer.parseInt(lastId))) {
                    list.put(new JSONObject(act, new String[] { "id", "title", "description",
                            "pic", "assignShare" }).put("datetime", act.getString("time"))
                            .put("typeid", act.getString("store_id")));
                }
            }
            return new JSONObject().put("list", list);
        });

        // One promotion, with the ids of the promotions beside it in the shop's list ("-1" at
        // either end).
        server.route(API + "?action=activity", request -> {
            List<JSONObject> acts = activitys(server, request.param("storeid"));
            for (int i = 0; i < acts.size(); i++) {
                JSONObject act = acts.get(i);
                if (act.getString("id").equals(request.param("id"))) {
                    return new JSONObject(act.toString()).put("typeid", act.getString("store_id"))
                            .put("channeltype", act.getString("store_id"))
                            .put("preId", i == 0 ? "-1" : acts.get(i - 1).getString("id"))
                            .put("nextId", i == acts.size() - 1 ? "-1" : acts.get(i + 1).getString("id"));
                }
            }
            return null;
        });

        server.route(API + "?action=contacts", request -> new JSONObject().put("list",
                new JSONArray(where(server, "carContacts", "store_id", request.param("ownerid")))));

        // The news server's comments on an article and its summary for a favourite, which only
        // the promotions call: a page of comments after lastCommentId, a new comment or reply.
        server.route(NewsApi.API + "?action=getcomment", request -> WalletApi.commentPage(server,
                "carComments", request.param("articleid"), request.param("lastCommentId")));
        server.route(NewsApi.API + "?action=sendcomment", request -> WalletApi.addComment(server,
                "carComments", one(server, "carActivitys", "id", request.param("articleid")) != null,
                request));
        server.route(NewsApi.API + "?action=oneArticle", request -> {
            JSONObject act = one(server, "carActivitys", "id", request.param("articleId"));
            return act == null ? null : new JSONObject()
                    .put("description", act.getString("description")).put("url", act.getString("pic"));
        });
    }

    /**
     * A car shop's header and a page of its goods, as the mall's store detail answers it; null
     * when no car shop has the id.
     */
    static JSONObject storeDetail(StandInServer server, String storeId, String page)
            throws JSONException {
        JSONObject shop = one(server, "carShops", "store_id", storeId);
        if (shop == null) {
            return null;
        }
        JSONArray goods = new JSONArray();
        for (JSONObject item : where(server, "carGoods", "store_id", storeId)) {
            goods.put(new JSONObject().put("goods_id", item.getString("goods_id"))
                    .put("shorttitle", item.getString("shorttitle"))
                    .put("default_image", item.getJSONArray("images").getString(0))
                    .put("preferential_price", item.getString("preferential_price"))
                    .put("price", item.getString("price")));
        }
        return new JSONObject().put("header", new JSONObject().put("storeid", storeId)
                .put("ownerid", storeId)
                .put("storename", shop.getString("store_name"))
                .put("storelogo", IMG + "store/" + storeId + ".png")
                .put("storebanner", IMG + "store/" + storeId + "_banner.png")
                .put("activity", shop.getString("activity"))
                .put("ownertel", shop.getString("tel"))
                .put("type", shop.getString("type"))
                .put("description", shop.getString("description")))
                .put("list", page(goods, page));
    }

    /** The shop's promotions, highest id (newest) first. */
    static List<JSONObject> activitys(StandInServer server, String storeId) throws JSONException {
        List<JSONObject> acts = where(server, "carActivitys", "store_id", storeId);
        acts.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return acts;
    }

    /** Page "page" (1 when missing) of the array, PAGE_SIZE long. */
    static JSONArray page(JSONArray all, String page) throws JSONException {
        int from = (page == null || page.isEmpty() ? 0 : Integer.parseInt(page) - 1) * PAGE_SIZE;
        JSONArray part = new JSONArray();
        for (int i = from; i < all.length() && i < from + PAGE_SIZE; i++) {
            part.put(all.get(i));
        }
        return part;
    }

    static List<JSONObject> where(StandInServer server, String key, String field, String value)
            throws JSONException {
        JSONArray array = server.store.getJSONArray(key);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(field).equals(value)) {
                found.add(array.getJSONObject(i));
            }
        }
        return found;
    }

    static JSONObject one(StandInServer server, String key, String field, String value)
            throws JSONException {
        List<JSONObject> found = where(server, key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }
}
