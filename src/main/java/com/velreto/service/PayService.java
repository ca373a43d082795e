package com.velreto.service;

import com.velreto.dto.shop.ShippingDto;
import com.velreto.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders on the mall server: a store's shipping methods and the order itself.
 */
public class PayService {

    /** The store's shipping methods, or null when the request fails. */
    public static ArrayList<ShippingDto> getShippingList(String storeId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("storeid", storeId);
        JSONObject o = ShopStreetService.query("order", "shipping", params);
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<ShippingDto> result = new ArrayList<ShippingDto>();
        for (int i = 0; i < list.length(); i++) {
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
        return NetUtil.httpPost(ShopStreetService.API_URL, params);
    }
}
