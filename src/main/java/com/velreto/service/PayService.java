/*
 * Builds the order requests for the mall server. The shipping list, cancel and receive calls go
 * through ShopStreetService's query and post helpers. Placing an order and fetching its payment
 * page set "m" and "c" themselves and return the raw answer unparsed. getStatusString turns a
 * status code into display text through a fixed static map.
 */
package com.velreto.service;

import com.velreto.dto.shop.ShippingDto;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders on the mall server: a store's shipping methods, the order itself, its payment page,
 * cancelling it, confirming its receipt and the texts of its statuses.
 */
public class PayService {

    /** The store's shipping methods, or null when the request fails. */
    public static ArrayList<ShippingDto> getShippingList(String storeId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("storeid", storeId);
        // A null from query and an answer without a "list" array both end as null below, so the
        // caller cannot tell them apart.
        JSONObject o = ShopStreetService.query("order", "shipping", params);
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<ShippingDto> result = new ArrayList<ShippingDto>();
        for (int i = 0; i < list.length(); i++) {
            // Each entry's JSON goes to ShippingDto unchanged; the DTO reads the fields itself.
            result.add(new ShippingDto(list.optJSONObject(i)));
        }
        return result;
    }

    /**
     * Places the order ("goods" is "goodsid,count"); the server's answer, whose "code" 1 means
     * the order was made, or null when the request fails.
     */
    public static String payOrderReturnHtmlJson(String storeId, String goods, String userId,
            String shippingId, String consignee, String regionId, String regionName,
            String address, String phone) {
        // This request is built by hand because the caller needs the raw answer, not a boolean, to
        // read "code" and what follows it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("m", "order");
        params.put("c", "add");
        params.put("storeid", storeId);
        params.put("goods", goods);
        params.put("userid", userId);
        params.put("shippingid", shippingId);
        params.put("consignee", consignee);
        params.put("region_id", regionId);
        params.put("region_name", regionName);
        params.put("address", address);
        params.put("phone", phone);
        // No parsing here, so a non-JSON answer reaches the caller as it came.
        return NetUtil.httpPost(ShopStreetService.API_URL, params);
    }

    /** The payment page of an unpaid order (an HTML page to show), or null on failure. */
    public static String postPayOrderAgain(String orderId, String userId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("m", "order");
        params.put("c", "pay");
        params.put("orderid", orderId);
        params.put("userid", userId);
        // The same order module as placing the order, but with the pay action, which answers with
        // the page for an existing order.
        return NetUtil.httpPost(ShopStreetService.API_URL, params);
    }

    /** Cancels an unpaid order with the user's remark; true when the server did. */
    public static boolean postQuXiaoOrder(String orderId, String userId, String userName,
            String remark) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        params.put("userid", userId);
        params.put("username", userName);
        params.put("remark", remark);
        // The cancel action's success test is ShopStreetService.post's, not a check made here.
        return ShopStreetService.post("order", "cancel", params);
    }

    /** Confirms that a shipped order was received; true when the server took it. */
    public static boolean postShouHuo(String orderId, String userId, String userName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        params.put("userid", userId);
        params.put("username", userName);
        return ShopStreetService.post("order", "receive", params);
    }

    /** The text of an order status; the ones waiting for someone contain "待". */
    public static String getStatusString(String status) {
        // A status not in the map, or null (HashMap allows a null key), gives "" rather than null;
        // for example "30" gives its text, while "99" gives "".
        String text = STATUS_TEXTS.get(status);
        return text == null ? "" : text;
    }

    /**
     * Keys are status codes as strings; the static block fills the map while the class
     * initialises, before any call to getStatusString can run.
     */
    private static final Map<String, String> STATUS_TEXTS = new HashMap<String, String>();
    static {
        STATUS_TEXTS.put("11", "待付款");
        STATUS_TEXTS.put("20", "已付款，待发货");
        STATUS_TEXTS.put("30", "已发货，待收货");
        STATUS_TEXTS.put("31", "已确认收货");
        STATUS_TEXTS.put("32", "已部分退款");
        STATUS_TEXTS.put("33", "已全部退款");
        STATUS_TEXTS.put("40", "已完成");
        // Cancelled and the refund states use low codes of their own in the same map as the order
        // stages.
        STATUS_TEXTS.put("0", "已取消");
        STATUS_TEXTS.put("1", "退款申请中");
        STATUS_TEXTS.put("2", "商家同意退款申请");
    }
}
