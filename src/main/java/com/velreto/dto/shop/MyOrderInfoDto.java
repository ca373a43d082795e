/*
 * Reads one of the user's orders in full from a server JSON object. It covers the order's own
 * fields, a nested consignee and shipping block, and its goods lines. Every value stays a string
 * as sent, with "" for a missing key. The shipping block is always present, even when the answer
 * has none, so callers can read it without a null check. The goods lines keep the server's order.
 * The status constants are the strings getStatus is compared against.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One order of the user in full: its number, status, times, amount, the consignee and
 * shipping block (order_extm), the waybill number and its goods.
 */
public class MyOrderInfoDto implements Serializable {
    /**
     * The status field is a string, so compare it with these constants by equals, not ==. The
     * numbers are the server's codes and are not ordered by the flow of an order.
     */
    public static final String STATUS_WILL_PAY = "11";
    public static final String STATUS_WILL_SHIPPING = "20";
    public static final String STATUS_SHIPPING = "30";
    public static final String STATUS_RECEIVED = "31";
    public static final String STATUS_WILL_CHARGEBACK = "1";
    public static final String STATUS_WILL_CHECK = "2";
    public static final String STATUS_SUCCEED = "40";
    public static final String STATUS_CANCELED = "0";
    public static final String STATUS_CHARGEBACKED = "33";
    public static final String STATUS_CHARGEBACK_REJECT = "3";

    /**
     * invoice_no is the waybill number; it stays "" until the server sends one.
     */
    private final String order_id, order_sn, status, add_time, ship_time, invoice_no,
            order_amount, all_quantity;
    private final OrderExtmDto order_extm;
    private final ArrayList<MyOrderInfoGoodsDto> goods_list = new ArrayList<MyOrderInfoGoodsDto>();

    public MyOrderInfoDto(JSONObject o) {
        order_id = o.optString("order_id");
        order_sn = o.optString("order_sn");
        status = o.optString("status");
        add_time = o.optString("add_time");
        ship_time = o.optString("ship_time");
        invoice_no = o.optString("invoice_no");
        order_amount = o.optString("order_amount");
        all_quantity = o.optString("all_quantity");
        JSONObject extm = o.optJSONObject("order_extm");
        // A missing block is replaced by an empty object, so getOrder_extm is never null and all
        // its getters return "".
        order_extm = new OrderExtmDto(extm == null ? new JSONObject() : extm);
        JSONArray goods = o.optJSONArray("goods_list");
        // Goods lines are kept in array order; a missing array leaves the list empty.
        for (int i = 0; goods != null && i < goods.length(); i++) {
            goods_list.add(new MyOrderInfoGoodsDto(goods.optJSONObject(i)));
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

    public String getAdd_time() {
        return add_time;
    }

    public String getShip_time() {
        return ship_time;
    }

    public String getInvoice_no() {
        return invoice_no;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public String getAll_quantity() {
        return all_quantity;
    }

    public OrderExtmDto getOrder_extm() {
        return order_extm;
    }

    public ArrayList<MyOrderInfoGoodsDto> getGoods_list() {
        return goods_list;
    }

    /** The consignee and the shipping of the order. */
    public static class OrderExtmDto implements Serializable {
        private final String consignee, region_name, address, phone_mob, shipping_name,
                shipping_fee;

        /**
         * Package-private: only MyOrderInfoDto builds this block, from its order_extm object.
         */
        OrderExtmDto(JSONObject o) {
            consignee = o.optString("consignee");
            region_name = o.optString("region_name");
            address = o.optString("address");
            phone_mob = o.optString("phone_mob");
            shipping_name = o.optString("shipping_name");
            shipping_fee = o.optString("shipping_fee");
        }

        public String getConsignee() {
            return consignee;
        }

        public String getRegion_name() {
            return region_name;
        }

        public String getAddress() {
            return address;
        }

        public String getPhone_mob() {
            return phone_mob;
        }

        public String getShipping_name() {
            return shipping_name;
        }

        public String getShipping_fee() {
            return shipping_fee;
        }
    }

    /** One goods line of the order; evaluation "0" means the buyer has not reviewed it. */
    public static class MyOrderInfoGoodsDto implements Serializable {
        /**
         * price and quantity are the strings sent; no total is worked out here.
         */
        private final String goods_id, goods_name, goods_image, price, quantity, evaluation;

        /**
         * Package-private: rows are built only by the enclosing order from its goods_list.
         */
        MyOrderInfoGoodsDto(JSONObject o) {
            goods_id = o.optString("goods_id");
            goods_name = o.optString("goods_name");
            goods_image = o.optString("goods_image");
            price = o.optString("price");
            quantity = o.optString("quantity");
            evaluation = o.optString("evaluation");
        }

        public String getGoods_id() {
            return goods_id;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public String getGoods_image() {
            return goods_image;
        }

        public String getPrice() {
            return price;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getEvaluation() {
            return evaluation;
        }
    }
}
