/*
 * Fetches the mall's stores, goods, orders and street categories, and posts reviews, over HTTP. It
 * also keeps the user's collected goods and stores in local database tables. Reads go through
 * query, which adds the module and call parameters, sends a GET to API_URL and parses the body as
 * JSON. Writes go through post, which does the same as a POST and checks the answer's code. Each
 * reader then checks for the one key it needs before building its DTO, so a failed request, an
 * unparsable body and an answer missing that key all come back as null. The collection methods
 * read through rows, which turns cursor rows into JSON objects, so the DTO constructors that parse
 * server JSON parse local rows too.
 */
package com.velreto.service;

import android.content.ContentValues;
import android.database.Cursor;

import com.velreto.dto.shop.GoodsDto;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.dto.shop.KuaiDiDto;
import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.dto.shop.MyOrderListItemDto;
import com.velreto.dto.shop.ShopCate;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.dto.shop.ShopListDto;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The shop street: stores, goods and their comments from the mall server, and the stores and
 * goods the user collected, kept in DBService. Server calls answer null when the request fails.
 */
public class ShopStreetService {
    /**
     * Every mall call goes to this one address; the m and c parameters that query and post add
     * select the module and the call.
     */
    public static final String API_URL = "http://mall.shop.example/mapi/2.2/mapi.base.php";

    /** A page of stores of the street type (all stores when it is null). */
    public static ShopListDto getShopList(String page, String streetType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", page);
        params.put("type", streetType);
        JSONObject o = query("store", "list", params);
        // A storelist that is present but not an array reaches the constructor as null from
        // optJSONArray.
        return o == null || !o.has("storelist") ? null : new ShopListDto(o.optJSONArray("storelist"));
    }

    /** The store with a page of its goods; a null page is the first. */
    public static ShopDetailDto getShopDto(String storeId, String page, String streetType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("storeid", storeId);
        params.put("page", page);
        params.put("type", streetType);
        JSONObject o = query("store", "detail", params);
        // An answer without the header key is treated like a failed request.
        return o == null || !o.has("header") ? null : new ShopDetailDto(o);
    }

    /**
     * A page of goods in the sort order and category; later pages send the first page's
     * timestamp so that goods added since do not shift them.
     */
    public static GoodsDto getGoodsList(String order, String cateId, String page,
            String timestamp, String streetType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("order", order);
        params.put("cate_id", cateId);
        params.put("page", page);
        params.put("timestamp", timestamp);
        params.put("type", streetType);
        JSONObject o = query("goods", "list", params);
        return o == null || !o.has("goods") ? null : new GoodsDto(o);
    }

    /** The product with the given page of its comments; page 0 is the first page too. */
    public static GoodsInfoDto getGoodsInfo(String goodsId, int page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("goodsid", goodsId);
        params.put("page", String.valueOf(page));
        JSONObject o = query("goods", "detail", params);
        // A product answer is recognised by its goods_id key; an error answer without it gives
        // null.
        return o == null || !o.has("goods_id") ? null : new GoodsInfoDto(o);
    }

    static JSONObject query(String module, String call, Map<String, String> params) {
        // These entries are written into the caller's map, so a map passed in twice carries them
        // over, and any m or c key the caller set is overwritten.
        params.put("m", module);
        params.put("c", call);
        // httpGet returns the body directly, so the call waits for the response on the calling
        // thread.
        String body = NetUtil.httpGet(API_URL, params);
        try {
            // A body that is not a JSON object throws JSONException and is answered with null,
            // like a failed request.
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the product's fields in shop_collection_goods; true unless the database reports an
     * error.
     */
    public static boolean saveCollectionProduct(DBService db, GoodsInfoDto goods) {
        ContentValues values = new ContentValues();
        values.put("goods_id", goods.getGoodsid());
        values.put("shorttitle", goods.getShorttitle());
        values.put("type", goods.getType());
        values.put("default_image", goods.getDefault_image());
        values.put("goods_starttime", goods.getGoods_starttime());
        values.put("goods_endtime", goods.getGoods_endtime());
        values.put("tags", goods.getTags());
        // replace inserts the row, or, where the table's unique key already holds that goods_id,
        // deletes the old row and inserts the new one; it returns -1 only on failure.
        return db.getWritableDatabase().replace("shop_collection_goods", null, values) != -1;
    }

    public static boolean removeCollectionProduct(DBService db, String goodsId) {
        // True when at least one row was deleted, so removing goods that were never collected
        // gives false.
        return db.getWritableDatabase().delete("shop_collection_goods", "goods_id = ?",
                new String[] { goodsId }) > 0;
    }

    public static boolean checkCollectionProduct(DBService db, String goodsId) {
        // Reads the matching goods_id rows and answers whether there was any.
        return rows(db, "SELECT goods_id FROM shop_collection_goods WHERE goods_id = ?",
                goodsId).length() > 0;
    }

    /** The collected goods, the last collected first. */
    public static ArrayList<GoodsDto.GoodItem> getCollectionProduct(DBService db) {
        // rows gives every column as a string, and GoodItem.list builds the items from those JSON
        // objects.
        return GoodsDto.GoodItem.list(rows(db,
                "SELECT * FROM shop_collection_goods ORDER BY rowid DESC"));
    }

    /**
     * The store counterpart of saveCollectionProduct, keyed by store_id in shop_collection_store.
     */
    public static boolean saveCollectionShop(DBService db, ShopDetailDto.ShopHeaderDto shop) {
        ContentValues values = new ContentValues();
        values.put("store_id", shop.getStoreid());
        values.put("type", shop.getType());
        values.put("store_logo", shop.getStorelogo());
        values.put("store_name", shop.getStorename());
        values.put("description", shop.getDescription());
        return db.getWritableDatabase().replace("shop_collection_store", null, values) != -1;
    }

    public static boolean removeCollectionShop(DBService db, String storeId) {
        // True only when a collected store row was deleted.
        return db.getWritableDatabase().delete("shop_collection_store", "store_id = ?",
                new String[] { storeId }) > 0;
    }

    public static boolean checkCollectionShop(DBService db, String storeId) {
        // Reads the matching store_id rows and answers whether there was any.
        return rows(db, "SELECT store_id FROM shop_collection_store WHERE store_id = ?",
                storeId).length() > 0;
    }

    /** The collected stores, the last collected first. */
    public static ShopListDto getCollectionShopList(DBService db) {
        // The objects built from the rows use the table's column names as their keys.
        return new ShopListDto(rows(db, "SELECT * FROM shop_collection_store ORDER BY rowid DESC"));
    }

    /** The query's rows as JSON objects keyed by column name. */
    private static JSONArray rows(DBService db, String sql, String... args) {
        JSONArray rows = new JSONArray();
        // args fills the ? placeholders in order; a query with none passes an empty array.
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as text, so numbers come back as strings and NULL
                    // columns as Java null.
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped in an unchecked exception instead of
            // being declared by every caller.
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed on every path, including the rethrow above.
            c.close();
        }
        return rows;
    }

    /** The courier's tracking service, an outside service. */
    public static final String KUAIDI_URL = "http://kuaidi.track.example/query";

    /** A page (from "1") of the user's orders, the newest first; empty past the last page. */
    public static ArrayList<MyOrderListItemDto> getMyOrderList(String uid, String page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", uid);
        params.put("page", page);
        JSONObject o = query("order", "list", params);
        // A missing list array is treated like a failed request and gives null; an empty one gives
        // an empty list.
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<MyOrderListItemDto> result = new ArrayList<MyOrderListItemDto>();
        for (int i = 0; i < list.length(); i++) {
            result.add(new MyOrderListItemDto(list.optJSONObject(i)));
        }
        return result;
    }

    /** The user's order in full. */
    public static MyOrderInfoDto getMyOrderInfo(String uid, String orderId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", uid);
        params.put("orderid", orderId);
        JSONObject o = query("order", "info", params);
        // Only an answer carrying order_id is taken as an order.
        return o == null || !o.has("order_id") ? null : new MyOrderInfoDto(o);
    }

    /** The order in a server answer (the one an order submission gives), or null. */
    public static MyOrderInfoDto getMyOrderInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Same order_id check as the server reader; a null or non-JSON argument ends in the
            // catch and gives null.
            return o.has("order_id") ? new MyOrderInfoDto(o) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reviews one goods line of a received order; true when the server took it. */
    public static boolean postPingLun(String orderId, String goodsId, String userId,
            String userName, String evaluation, String comment) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        params.put("goodsid", goodsId);
        params.put("userid", userId);
        params.put("username", userName);
        params.put("evaluation", evaluation);
        params.put("comment", comment);
        // post only reports whether the answer's code is 1; any message the server sends with a
        // refusal is dropped.
        return post("order", "comment", params);
    }

    /** The parcel's trail from the courier, the latest step first; null when none is known. */
    public static ArrayList<KuaiDiDto> getKuaiDiData(String kdCode, String waybillNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", kdCode);
        params.put("postid", waybillNo);
        try {
            // The body is parsed directly, so a failed request, a body that is not JSON, a missing
            // data array or an element that is not an object each end in the catch and give null
            // rather than a partial list.
            JSONArray data = new JSONObject(NetUtil.httpGet(KUAIDI_URL, params))
                    .getJSONArray("data");
            ArrayList<KuaiDiDto> result = new ArrayList<KuaiDiDto>();
            for (int i = 0; i < data.length(); i++) {
                result.add(new KuaiDiDto(data.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** Posts a write to the mall server; true when it answers code 1. */
    static boolean post(String module, String call, Map<String, String> params) {
        params.put("m", module);
        params.put("c", call);
        String body = NetUtil.httpPost(API_URL, params);
        try {
            // optInt gives 0 when code is missing or not a number, so only a code of 1 counts as
            // success; a null body is false before any parsing.
            return body != null && new JSONObject(body).optInt("code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The shop street's categories; null when the server can't be reached. */
    public static ArrayList<ShopCate> getShopStreet(String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        JSONObject o = query("street", "cate", params);
        // Handled like the order list: null on failure or a missing list, an empty list when the
        // street has no categories.
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<ShopCate> cates = new ArrayList<ShopCate>();
        for (int i = 0; i < list.length(); i++) {
            cates.add(new ShopCate(list.optJSONObject(i)));
        }
        return cates;
    }
}
