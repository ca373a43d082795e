/*
 * Holds one category of the shop street as id, name, picture and an investment flag, read from a
 * server JSON object.
 */
package com.velreto.dto.shop;

import org.json.JSONObject;

/**
 * A category of the shop street. A category still open for investment (isInvestment 1) has no
 * shops yet and only shows a notice.
 */
public class ShopCate {
    private final String cate_id, cate_name, cate_image;
    private final int isInvestment;

    public ShopCate(JSONObject o) {
        cate_id = o.optString("cate_id");
        cate_name = o.optString("cate_name");
        cate_image = o.optString("cate_image");
        // optInt yields 0 when the key is missing or not a number, so a category without the flag
        // counts as a normal one. Only 1 marks the investment case.
        isInvestment = o.optInt("isInvestment");
    }

    public String getCate_id() {
        return cate_id;
    }

    public String getCate_name() {
        return cate_name;
    }

    public String getCate_image() {
        return cate_image;
    }

    public int getIsInvestment() {
        return isInvestment;
    }
}
