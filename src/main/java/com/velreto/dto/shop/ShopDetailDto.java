/*
 * Reads a store's page from one JSON object. The "header" object becomes the store's header. The
 * "list" array becomes the goods grid, in server order, and is empty when the array is missing.
 * Both nested types are read-only string holders with "" for missing keys.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store's page: its header and one page of its goods.
 */
public class ShopDetailDto implements Serializable {
    private final ShopHeaderDto header;
    private final ArrayList<ShopProductDto> list = new ArrayList<ShopProductDto>();

    public ShopDetailDto(JSONObject o) {
        // Built directly from the "header" object, so every header getter reads from that nested
        // object, not from the top level.
        header = new ShopHeaderDto(o.optJSONObject("header"));
        JSONArray goods = o.optJSONArray("list");
        // One ShopProductDto per array entry, in the server's order.
        for (int i = 0; goods != null && i < goods.length(); i++) {
            list.add(new ShopProductDto(goods.optJSONObject(i)));
        }
    }

    public ShopHeaderDto getHeader() {
        return header;
    }

    public ArrayList<ShopProductDto> getList() {
        return list;
    }

    /** The store itself: owner, pictures, contact, promotion text and street type. */
    public static class ShopHeaderDto implements Serializable {
        /**
         * type is the store's street type as the string sent; activity is the promotion text shown
         * on the store page.
         */
        private final String ownerid, storeid, storebanner, storelogo, activity, ownertel,
                storename, description, type;

        public ShopHeaderDto(JSONObject o) {
            ownerid = o.optString("ownerid");
            storeid = o.optString("storeid");
            storebanner = o.optString("storebanner");
            storelogo = o.optString("storelogo");
            activity = o.optString("activity");
            ownertel = o.optString("ownertel");
            storename = o.optString("storename");
            description = o.optString("description");
            type = o.optString("type");
        }

        public String getOwnerid() {
            return ownerid;
        }

        public String getStoreid() {
            return storeid;
        }

        public String getStorebanner() {
            return storebanner;
        }

        public String getStorelogo() {
            return storelogo;
        }

        public String getActivity() {
            return activity;
        }

        public String getOwnertel() {
            return ownertel;
        }

        public String getStorename() {
            return storename;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }
    }

    /** One of the store's goods in its grid. */
    public static class ShopProductDto implements Serializable {
        private final String goods_id, shorttitle, default_image, preferential_price, price;

        /**
         * Both prices are kept as the strings sent; nothing here compares them or picks which one
         * to show.
         */
        public ShopProductDto(JSONObject o) {
            goods_id = o.optString("goods_id");
            shorttitle = o.optString("shorttitle");
            default_image = o.optString("default_image");
            preferential_price = o.optString("preferential_price");
            price = o.optString("price");
        }

        public String getGoods_id() {
            return goods_id;
        }

        public String getShorttitle() {
            return shorttitle;
        }

        public String getDefault_image() {
            return default_image;
        }

        public String getPreferential_price() {
            return preferential_price;
        }

        public String getPrice() {
            return price;
        }
    }
}
