/*
 * Reads one row of the user's order list: the order's identity, status, review state, count, time,
 * amount and payment name. It also holds only the pictures of the goods, not their names or
 * prices. The detailed order is read separately, by MyOrderInfoDto. Every value is a string with
 * "" for a missing key. The picture list follows the server's order and is empty when the array is
 * missing.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the user's order list: number, status, review state, count, time, amount and the
 * pictures of its goods.
 */
public class MyOrderListItemDto implements Serializable {
    private final String order_id, order_sn, status, evaluation_status, all_quantity, add_time,
            order_amount, payment_name;
    private final ArrayList<MyOrderListItemGoodsDto> order_goods =
            new ArrayList<MyOrderListItemGoodsDto>();

    public MyOrderListItemDto(JSONObject o) {
        order_id = o.optString("order_id");
        order_sn = o.optString("order_sn");
        status = o.optString("status");
        // The review state is kept apart from status, so an order's status and whether it has been
        // reviewed are read separately.
        evaluation_status = o.optString("evaluation_status");
        all_quantity = o.optString("all_quantity");
        add_time = o.optString("add_time");
        order_amount = o.optString("order_amount");
        payment_name = o.optString("payment_name");
        // A missing "order_goods" array leaves order_goods empty, so the picture strip simply
        // shows nothing.
        JSONArray goods = o.optJSONArray("order_goods");
        for (int i = 0; goods != null && i < goods.length(); i++) {
            order_goods.add(new MyOrderListItemGoodsDto(goods.optJSONObject(i)));
        }
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public String getStatus() {
        return status;
    }

    public String getEvaluation_status() {
        return evaluation_status;
    }

    public String getAll_quantity() {
        return all_quantity;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public String getPayment_name() {
        return payment_name;
    }

    public ArrayList<MyOrderListItemGoodsDto> getOrder_goods() {
        return order_goods;
    }

    /**
     * A goods entry of a list row, keeping only its picture address.
     */
    public static class MyOrderListItemGoodsDto implements Serializable {
        private final String goods_image;

        /**
         * Package-private: built only by the enclosing row.
         */
        MyOrderListItemGoodsDto(JSONObject o) {
            goods_image = o.optString("goods_image");
        }

        public String getGoods_image() {
            return goods_image;
        }
    }
}
