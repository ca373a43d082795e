package com.velreto.service;

import com.velreto.dto.shop.KuaiDiDto;
import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.dto.shop.MyOrderListItemDto;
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
    public static final String API_URL = "http://mall.shop.example/mapi/2.2/mapi.base.php";

    static JSONObject query(String module, String call, Map<String, String> params) {
        params.put("m", module);
        params.put("c", call);
        String body = NetUtil.httpGet(API_URL, params);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The courier's tracking service, an outside service. */
    public static final String KUAIDI_URL = "http://kuaidi.track.example/query";

    /** A page (from "1") of the user's orders, the newest first; empty past the last page. */
    public static ArrayList<MyOrderListItemDto> getMyOrderList(String uid, String page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", uid);
        params.put("page", page);
        JSONObject o = query("order", "list", params);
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
        return o == null || !o.has("order_id") ? null : new MyOrderInfoDto(o);
    }

    /** The order in a server answer (the one an order submission gives), or null. */
    public static MyOrderInfoDto getMyOrderInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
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
        return post("order", "comment", params);
    }

    /** The parcel's trail from the courier, the latest step first; null when none is known. */
    public static ArrayList<KuaiDiDto> getKuaiDiData(String kdCode, String waybillNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", kdCode);
        params.put("postid", waybillNo);
        try {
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
            return body != null && new JSONObject(body).optInt("code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
