/*
 * Reads a product's detail page from one JSON object. It extends the goods row, so the row's keys
 * come from that same object. On top of the row it adds prices, owner contact, description and
 * three collections. The parameter table keeps the server's order. The image list holds picture
 * addresses. The comment list holds one page of comments. commentscounts is the server's total,
 * which can exceed the list's size.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A product's detail: its goods row with prices, owner, pictures, description, parameters and
 * one page of its comments with their total count.
 */
public class GoodsInfoDto extends GoodsDto.GoodItem {
    private final String goodsname, pice, pice_pro, ownerid, ownername, ownertel, desc;
    private final int commentscounts;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private final ArrayList<String> images = new ArrayList<String>();
    private final ArrayList<ShopCommentDto> comments = new ArrayList<ShopCommentDto>();

    public GoodsInfoDto(JSONObject o) {
        // The goods row keys (goods_id, shorttitle, times and so on) are read by GoodItem from
        // this same object, so both halves must sit at the top level.
        super(o);
        goodsname = o.optString("goodsname");
        pice = o.optString("pice");
        pice_pro = o.optString("pice_pro");
        ownerid = o.optString("ownerid");
        ownername = o.optString("ownername");
        ownertel = o.optString("ownertel");
        desc = o.optString("desc");
        // optInt gives 0 when the key is missing or not a number. This is the server's total, so
        // it can be larger than comments.size().
        commentscounts = o.optInt("commentscounts");
        JSONArray array = o.optJSONArray("params");
        for (int i = 0; array != null && i < array.length(); i++) {
            // LinkedHashMap keeps the server's order. On a repeated name, the later value wins but
            // the first position stays. For example
            // [{name:"Color",value:"red"},{name:"Seats",value:"5"},{name:"Color",value:"blue"}]
            // gives Color=blue, Seats=5 in that order.
            params.put(array.optJSONObject(i).optString("name"),
                    array.optJSONObject(i).optString("value"));
        }
        array = o.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString(i) gives "" for a null slot, so the list never holds null addresses.
            images.add(array.optString(i));
        }
        array = o.optJSONArray("comments");
        for (int i = 0; array != null && i < array.length(); i++) {
            comments.add(new ShopCommentDto(array.optJSONObject(i)));
        }
    }

    /**
     * Same value as getGoods_id, under the name the detail screens use.
     */
    public String getGoodsid() {
        return getGoods_id();
    }

    public String getGoodsname() {
        return goodsname;
    }

    public String getPice() {
        return pice;
    }

    public String getPice_pro() {
        return pice_pro;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public String getOwnername() {
        return ownername;
    }

    public String getOwnertel() {
        return ownertel;
    }

    public String getDesc() {
        return desc;
    }

    public int getCommentscounts() {
        return commentscounts;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<ShopCommentDto> getComments() {
        return comments;
    }

    /** A buyer's comment; evaluation_time is seconds since 1970. */
    public static class ShopCommentDto implements Serializable {
        /**
         * anonymous is kept as the raw string sent; it is not turned into a boolean here.
         */
        private final String comment, anonymous, buyer_name, evaluation_time;

        public ShopCommentDto(JSONObject o) {
            comment = o.optString("comment");
            anonymous = o.optString("anonymous");
            buyer_name = o.optString("buyer_name");
            evaluation_time = o.optString("evaluation_time");
        }

        public String getComment() {
            return comment;
        }

        public String getAnonymous() {
            return anonymous;
        }

        public String getBuyer_name() {
            return buyer_name;
        }

        public String getEvaluation_time() {
            return evaluation_time;
        }
    }
}
