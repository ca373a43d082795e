/*
 * Wraps the mall server's car endpoints. Each lookup packs its arguments into a parameter map and
 * sends it through ShopStreetService.query under a module and action name. It then builds a DTO
 * from the JSON object that comes back. A reply counts only when it carries the key its DTO needs
 * (storelist, goods_id, list or id), so a failed request and an unexpected reply both come back as
 * null. Shop details and the five collection methods add nothing of their own and return whatever
 * the matching ShopStreetService method returns.
 */
package com.velreto.service;

import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.dto.shop.CarDetailInfoDto;
import com.velreto.dto.shop.CustomerServiceDto;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.dto.shop.ShopListDto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cars street and the stores' promotions on the mall server. Its stores, goods and
 * collections are the shop street's, kept by ShopStreetService; server calls answer null when
 * the request fails.
 */
public class CarsStreetService {

    /** A page of the car shops of a category of the cars street. */
    public static ShopListDto getCarsList(String cateId, String page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cate_id", cateId);
        params.put("page", page);
        // Module "car" with action "list"; one query helper serves every call here, and only these
        // two names and the map differ between calls.
        JSONObject o = ShopStreetService.query("car", "list", params);
        // A reply without storelist, such as an error object, is treated like a failed request,
        // not as an empty page.
        return o == null || !o.has("storelist") ? null
                : new ShopListDto(o.optJSONArray("storelist"));
    }

    /** The car shop with a page of its goods; a null page is the first. */
    public static ShopDetailDto getShopDto(String storeId, String page, String type) {
        // There is no car-specific endpoint here: the car shop page is the shop street's, and the
        // type is passed through unchanged.
        return ShopStreetService.getShopDto(storeId, page, type);
    }

    /** The car or service with the first page of its comments. */
    public static CarDetailInfoDto getCarDetailInfoDto(String goodsId, String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("goodsid", goodsId);
        params.put("type", type);
        JSONObject o = ShopStreetService.query("goods", "detail", params);
        // goods_id marks a real detail reply; whether the key is present, not its value, decides
        // between null and a DTO.
        return o == null || !o.has("goods_id") ? null : new CarDetailInfoDto(o);
    }

    /**
     * The owner's customer service entries. The result is null when the request fails or the reply
     * has no list array, and an empty list when the array is empty, so callers can tell the two
     * apart.
     */
    public static ArrayList<CustomerServiceDto> getCustomerServiceDatas(String ownerId,
            String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ownerid", ownerId);
        params.put("type", type);
        JSONObject o = ShopStreetService.query("car", "customerservice", params);
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<CustomerServiceDto> result = new ArrayList<CustomerServiceDto>();
        // One DTO per array element, kept in the server's order.
        for (int i = 0; i < list.length(); i++) {
            result.add(new CustomerServiceDto(list.optJSONObject(i)));
        }
        return result;
    }

    /** A page of the store's promotions, the newest first; lastId null is the first page. */
    public static ArrayList<TitleListDto> getActivitysList(String storeId, String type,
            String lastId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("storeid", storeId);
        params.put("type", type);
        params.put("lastid", lastId);
        JSONObject o = ShopStreetService.query("activity", "list", params);
        // optJSONArray yields null both for a missing key and for a value that is not an array, so
        // either case ends the call with null.
        JSONArray list = o == null ? null : o.optJSONArray("list");
        if (list == null) {
            return null;
        }
        ArrayList<TitleListDto> result = new ArrayList<TitleListDto>();
        for (int i = 0; i < list.length(); i++) {
            result.add(new TitleListDto(list.optJSONObject(i)));
        }
        return result;
    }

    /** One promotion of the store (sectionId) as an article. */
    public static ContentDto getActivityContent(String sectionId, String id, String type) {
        Map<String, String> params = new HashMap<String, String>();
        // The caller's sectionId travels as storeid, the same parameter the promotion list takes.
        params.put("storeid", sectionId);
        params.put("id", id);
        params.put("type", type);
        JSONObject o = ShopStreetService.query("activity", "detail", params);
        return o == null || !o.has("id") ? null : new ContentDto(o);
    }

    /**
     * Car and car shop collections go through ShopStreetService, and the returned flag is that
     * method's own result.
     */
    public static boolean saveCollectionProduct(DBService db, CarDetailInfoDto car) {
        return ShopStreetService.saveCollectionProduct(db, car);
    }

    public static boolean removeCollectionProduct(DBService db, String carDetailId) {
        return ShopStreetService.removeCollectionProduct(db, carDetailId);
    }

    public static boolean checkCollectionShop(DBService db, String storeId) {
        return ShopStreetService.checkCollectionShop(db, storeId);
    }

    public static boolean removeCollectionShop(DBService db, String storeId) {
        return ShopStreetService.removeCollectionShop(db, storeId);
    }

    public static boolean saveCollectionShop(DBService db, ShopDetailDto.ShopHeaderDto shop) {
        return ShopStreetService.saveCollectionShop(db, shop);
    }
}
