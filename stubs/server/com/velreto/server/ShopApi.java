// Part of the backend stand-in (see StandInServer): the mall server's shop street. Stores and
// their goods by page, the goods list by sort order, category and street type, each product's
// detail with its comments by page, a store's promotions and its shipping methods.
package com.velreto.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ShopApi {
    static final String API = "mall.shop.example/mapi/2.2/mapi.base.php";
    static final int PAGE_SIZE = 10;
    static final int COMMENT_PAGE_SIZE = 5;
    /** The goods list's sort orders: the value sent as "order" and its label. */
    static final String[][] ORDERS = { { "", "默认排序" }, { "price_asc", "价格从低到高" },
            { "price_desc", "价格从高到低" }, { "new", "最新上架" } };

    static void register(final StandInServer server) {
        server.route(API + "?m=store&c=list", request -> storeList(server, "shop_stores",
                request.param("type"), request.param("page")));
        server.route(API + "?m=store&c=detail", request -> storeDetail(server, request));
        server.route(API + "?m=goods&c=list", request -> goodsList(server, request));
        server.route(API + "?m=goods&c=detail", request -> goodsDetail(server, request));
        server.route(API + "?m=activity&c=list", request -> activityList(server, request));
        server.route(API + "?m=order&c=shipping", request -> shippingList(server, request));
    }

    /** A page of the stores under the key, of the type (all types when it is empty). */
    static JSONObject storeList(StandInServer server, String key, String type, String page)
            throws JSONException {
        List<JSONObject> stores = new ArrayList<JSONObject>();
        for (JSONObject store : list(server, key)) {
            if (matches(type, store.getString("type"))) {
                stores.add(new JSONObject().put("store_id", store.getString("storeid"))
                        .put("type", store.getString("type"))
                        .put("store_logo", store.getString("storelogo"))
                        .put("store_name", store.getString("storename"))
                        .put("description", store.getString("description")));
            }
        }
        return new JSONObject().put("storelist", page(stores, page, PAGE_SIZE));
    }

    private static JSONObject storeDetail(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject store = find(server, "stores", "storeid", request.param("storeid"));
        if (store == null) {
            return new JSONObject().put("code", 0).put("msg", "店铺不存在");
        }
        List<JSONObject> goods = new ArrayList<JSONObject>();
        for (JSONObject item : list(server, "goods")) {
            if (item.getString("store_id").equals(store.getString("storeid"))) {
                goods.add(new JSONObject().put("goods_id", item.getString("goods_id"))
                        .put("shorttitle", item.getString("shorttitle"))
                        .put("default_image", item.getString("default_image"))
                        .put("preferential_price", item.getString("price_pro"))
                        .put("price", item.getString("price")));
            }
        }
        return new JSONObject().put("header", store)
                .put("list", page(goods, request.param("page"), PAGE_SIZE));
    }

    /**
     * Goods of the type and category in the chosen order. Pages after the first send the
     * first page's timestamp, and goods added after it are left out so the pages do not shift.
     */
    private static JSONObject goodsList(StandInServer server, StandInServer.Request request)
            throws JSONException {
        String timestamp = request.param("timestamp");
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        }
        List<JSONObject> goods = new ArrayList<JSONObject>();
        for (JSONObject item : list(server, "shop_goods")) {
            if (matches(request.param("type"), item.getString("type"))
                    && matches(request.param("cate_id"), item.getString("cate_id"))
                    && Long.parseLong(item.getString("add_time")) <= Long.parseLong(timestamp)) {
                goods.add(item);
            }
        }
        String order = request.param("order");
        if ("price_asc".equals(order)) {
            goods.sort(Comparator.comparingDouble(item -> Double.parseDouble(item.optString("price_pro"))));
        } else if ("price_desc".equals(order)) {
            goods.sort(Comparator.comparingDouble(item -> -Double.parseDouble(item.optString("price_pro"))));
        } else if ("new".equals(order)) {
            goods.sort(Comparator.comparingLong(item -> -Long.parseLong(item.optString("add_time"))));
        }
        JSONArray items = new JSONArray();
        JSONArray page = page(goods, request.param("page"), PAGE_SIZE);
        for (int i = 0; i < page.length(); i++) {
            JSONObject item = page.getJSONObject(i);
            items.put(new JSONObject().put("goods_id", item.getString("goods_id"))
                    .put("shorttitle", item.getString("shorttitle"))
                    .put("type", item.getString("type"))
                    .put("default_image", item.getString("default_image"))
                    .put("goods_starttime", item.getString("goods_starttime"))
                    .put("goods_endtime", item.getString("goods_endtime"))
                    .put("tags", item.getString("tags")));
        }
        JSONArray orders = new JSONArray();
        for (String[] o : ORDERS) {
            orders.put(new JSONObject().put("value", o[0]).put("name", o[1]));
        }
        JSONArray cates = new JSONArray().put(new JSONObject().put("cate_id", "")
                .put("cate_name", "全部分类"));
        for (JSONObject cate : list(server, "shop_categories")) {
            cates.put(cate);
        }
        return new JSONObject().put("goods", items).put("timestamp", timestamp)
                .put("orders", orders).put("cates", cates);
    }

    /** The product, its store's owner and a page of its comments, the newest first. */
    private static JSONObject goodsDetail(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONObject item = find(server, "goods", "goods_id", request.param("goodsid"));
        if (item == null) {
            return new JSONObject().put("code", 0).put("msg", "商品不存在");
        }
        JSONObject store = find(server, "stores", "storeid", item.getString("store_id"));
        List<JSONObject> comments = new ArrayList<JSONObject>();
        for (JSONObject comment : list(server, "shop_comments")) {
            if (comment.getString("goods_id").equals(item.getString("goods_id"))) {
                comments.add(comment);
            }
        }
        comments.sort(Comparator.comparingLong(c -> -Long.parseLong(c.optString("evaluation_time"))));
        return new JSONObject().put("goods_id", item.getString("goods_id"))
                .put("goodsname", item.getString("goods_name"))
                .put("shorttitle", item.getString("shorttitle"))
                .put("pice", item.getString("price")).put("pice_pro", item.getString("price_pro"))
                .put("ownerid", store.getString("ownerid"))
                .put("ownername", store.getString("ownername"))
                .put("ownertel", store.getString("ownertel"))
                .put("desc", item.getString("desc")).put("params", item.getJSONArray("params"))
                .put("images", item.getJSONArray("images"))
                .put("default_image", item.getString("default_image"))
                .put("type", item.getString("type"))
                .put("goods_starttime", item.getString("goods_starttime"))
                .put("goods_endtime", item.getString("goods_endtime"))
                .put("tags", item.getString("tags"))
                .put("commentscounts", comments.size())
                .put("comments", page(comments, request.param("page"), COMMENT_PAGE_SIZE));
    }

    /** A page of the store's promotions as title rows, the newest first, after "lastid". */
    private static JSONObject activityList(StandInServer server, StandInServer.Request request)
            throws JSONException {
        List<JSONObject> activities = new ArrayList<JSONObject>();
        for (JSONObject a : list(server, "shop_activities")) {
            String last = request.param("lastid");
            if (a.getString("storeid").equals(request.param("storeid"))
                    && (last == null || last.isEmpty() || a.getInt("id") < Integer.parseInt(last))) {
                activities.add(new JSONObject().put("id", a.getInt("id"))
                        .put("typeid", a.getString("storeid")).put("title", a.getString("title"))
                        .put("description", a.getString("description"))
                        .put("pic", a.getString("pic")).put("datetime", a.getString("datetime"))
                        .put("assignShare", 0).put("adtype", "-1"));
            }
        }
        activities.sort(Comparator.comparingInt(a -> -a.optInt("id")));
        return new JSONObject().put("list", page(activities, "1", PAGE_SIZE));
    }

    private static JSONObject shippingList(StandInServer server, StandInServer.Request request)
            throws JSONException {
        JSONArray shippings = new JSONArray();
        for (JSONObject shipping : list(server, "shop_shippings")) {
            if (shipping.getString("store_id").equals(request.param("storeid"))) {
                shippings.put(shipping);
            }
        }
        return new JSONObject().put("list", shippings);
    }

    /** An empty filter lets everything through. */
    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    /** Page n (from 1; 0, empty or none is the first) of the rows. */
    static JSONArray page(List<JSONObject> rows, String page, int size) {
        int n = page == null || page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
        JSONArray result = new JSONArray();
        for (int i = (n - 1) * size; i < rows.size() && i < n * size; i++) {
            result.put(rows.get(i));
        }
        return result;
    }

    /**
     * The rows under the key; "stores" and "goods" are all the mall's, the shop street's and
     * the cars street's (car_stores, car_goods).
     */
    static List<JSONObject> list(StandInServer server, String key) throws JSONException {
        if (key.equals("stores") || key.equals("goods")) {
            List<JSONObject> rows = list(server, "shop_" + key);
            rows.addAll(list(server, "car_" + key));
            return rows;
        }
        JSONArray array = server.store.getJSONArray(key);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    static JSONObject find(StandInServer server, String key, String field, String value)
            throws JSONException {
        for (JSONObject row : list(server, key)) {
            if (row.getString(field).equals(value)) {
                return row;
            }
        }
        return null;
    }
}
