package com.velreto.service;

import android.content.ContentValues;

import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.dto.shop.CarDetailInfoDto;
import com.velreto.dto.shop.CustomerServiceDto;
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
 * The cars street: the car shops of a category, their cars and services, promotions and sales
 * contacts from the mall server, and the cars and car shops the user collected, kept with the
 * shop street's collections. Server calls answer null when the request fails.
 */
public class CarsStreetService {
    public static final String API_URL = "http://mall.shop.example/mapi/2.2/cars.php";

    /** A page of the category's car shops. */
    public static ShopListDto getCarsList(String cateId, String page) {
        JSONObject o = query("shops", "cate_id", cateId, "page", page);
        return o == null ? null : new ShopListDto(o.optJSONArray("storelist"));
    }

    /** A car shop is a store of the mall: its header with a page of its goods. */
    public static ShopDetailDto getShopDto(String storeId, String page, String type) {
        return ShopStreetService.getShopDto(storeId, page, type);
    }

    public static CarDetailInfoDto getCarDetailInfoDto(String goodsId, String type) {
        JSONObject o = query("goods", "goods_id", goodsId, "type", type);
        return o == null ? null : new CarDetailInfoDto(o);
    }

    /** The shop's promotions, ten at a time: the newest, or those after the last id. */
    public static ArrayList<TitleListDto> getActivitysList(String storeId, String type,
            String lastId) {
        JSONObject o = query("activitys", "storeid", storeId, "type", type, "lastid", lastId);
        if (o == null) {
            return null;
        }
        ArrayList<TitleListDto> list = new ArrayList<TitleListDto>();
        JSONArray array = o.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new TitleListDto(array.optJSONObject(i)));
        }
        return list;
    }

    public static ContentDto getActivityContent(String storeId, String id, String type) {
        JSONObject o = query("activity", "storeid", storeId, "id", id, "type", type);
        return o == null ? null : new ContentDto(o);
    }

    public static ArrayList<CustomerServiceDto> getCustomerServiceDatas(String ownerId,
            String type) {
        JSONObject o = query("contacts", "ownerid", ownerId, "type", type);
        if (o == null) {
            return null;
        }
        ArrayList<CustomerServiceDto> list = new ArrayList<CustomerServiceDto>();
        JSONArray array = o.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new CustomerServiceDto(array.optJSONObject(i)));
        }
        return list;
    }

    public static boolean saveCollectionProduct(DBService db, CarDetailInfoDto car) {
        ContentValues values = new ContentValues();
        values.put("goods_id", car.getCarDetailId());
        values.put("shorttitle", car.getShorttitle());
        values.put("type", car.getType());
        values.put("default_image", car.getDefault_image());
        return db.getWritableDatabase().replace("shop_collection_goods", null, values) != -1;
    }

    public static boolean removeCollectionProduct(DBService db, String carDetailId) {
        return ShopStreetService.removeCollectionProduct(db, carDetailId);
    }

    public static boolean checkCollectionProduct(DBService db, String carDetailId) {
        return ShopStreetService.checkCollectionProduct(db, carDetailId);
    }

    public static boolean saveCollectionShop(DBService db, ShopDetailDto.ShopHeaderDto shop) {
        return ShopStreetService.saveCollectionShop(db, shop);
    }

    public static boolean removeCollectionShop(DBService db, String storeId) {
        return ShopStreetService.removeCollectionShop(db, storeId);
    }

    public static boolean checkCollectionShop(DBService db, String storeId) {
        return ShopStreetService.checkCollectionShop(db, storeId);
    }

    /** The action's answer, from name/value pairs (null values left out); null on failure. */
    private static JSONObject query(String action, String... pairs) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }
        String body = NetUtil.httpGet(API_URL, params);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
