/*
 * Turns one server answer for the shop street into a page of goods rows, the server's timestamp,
 * and the sort orders and categories the client can filter by. The constructor reads every part
 * from the same JSON object. Each list is filled in the order the server sent it. A missing or
 * non-array part leaves its list empty rather than null, so callers can loop without checks. The
 * nested row types are plain read-only holders. GoodItem.list is shared with other readers of
 * goods arrays.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of the shop street's goods with the server's time of the first page, and the sort
 * orders and categories the list can be filtered by.
 */
public class GoodsDto {
    /**
     * Always a list, never null, because GoodItem.list returns an empty list for a null array.
     */
    private final ArrayList<GoodItem> goods;
    /**
     * Kept as the server's string; "" when the key is missing.
     */
    private final String timestamp;
    /**
     * Created empty at declaration, so a missing "orders" or "cates" array leaves an empty list
     * and not null.
     */
    private final ArrayList<OrderDto> orders = new ArrayList<OrderDto>();
    private final ArrayList<CateDto> cates = new ArrayList<CateDto>();

    public GoodsDto(JSONObject o) {
        goods = GoodItem.list(o.optJSONArray("goods"));
        timestamp = o.optString("timestamp");
        JSONArray array = o.optJSONArray("orders");
        // The null test sits in the loop condition, so a missing array means zero passes instead
        // of a NullPointerException.
        for (int i = 0; array != null && i < array.length(); i++) {
            orders.add(new OrderDto(array.optJSONObject(i)));
        }
        array = o.optJSONArray("cates");
        for (int i = 0; array != null && i < array.length(); i++) {
            cates.add(new CateDto(array.optJSONObject(i)));
        }
    }

    public ArrayList<GoodItem> getGoods() {
        return goods;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public ArrayList<OrderDto> getOrders() {
        return orders;
    }

    public ArrayList<CateDto> getCates() {
        return cates;
    }

    /** One goods row: times are seconds since 1970. */
    public static class GoodItem implements Serializable {
        /**
         * All values stay strings as sent; the two times are not parsed here, so callers convert
         * them when they need dates.
         */
        private final String goods_id, shorttitle, type, default_image, goods_starttime,
                goods_endtime, tags;

        public GoodItem(JSONObject o) {
            goods_id = o.optString("goods_id");
            shorttitle = o.optString("shorttitle");
            type = o.optString("type");
            default_image = o.optString("default_image");
            goods_starttime = o.optString("goods_starttime");
            goods_endtime = o.optString("goods_endtime");
            tags = o.optString("tags");
        }

        /**
         * Builds rows in array order. A null array gives an empty list, so GoodsDto.goods is never
         * null.
         */
        public static ArrayList<GoodItem> list(JSONArray array) {
            ArrayList<GoodItem> items = new ArrayList<GoodItem>();
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new GoodItem(array.optJSONObject(i)));
            }
            return items;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public String getShorttitle() {
            return shorttitle;
        }

        public String getType() {
            return type;
        }

        public String getDefault_image() {
            return default_image;
        }

        public String getGoods_starttime() {
            return goods_starttime;
        }

        public String getGoods_endtime() {
            return goods_endtime;
        }

        public String getTags() {
            return tags;
        }
    }

    /** A sort order: its label and the value sent as "order". */
    public static class OrderDto {
        private final String name, value;

        /**
         * The value is the string the client sends back as the "order" parameter to pick this
         * sort.
         */
        public OrderDto(JSONObject o) {
            name = o.optString("name");
            value = o.optString("value");
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /** A category: its id, sent as "cate_id", and its name. */
    public static class CateDto {
        private final String cate_id, cate_name;

        /**
         * The cate_id is what the client sends back to filter by this category; cate_name is only
         * for display.
         */
        public CateDto(JSONObject o) {
            cate_id = o.optString("cate_id");
            cate_name = o.optString("cate_name");
        }

        public String getCate_id() {
            return cate_id;
        }

        public String getCate_name() {
            return cate_name;
        }
    }
}
