/*
 * Builds a list of store rows straight from a JSON array, not from an object. The same type serves
 * a page of the shop street and the stores the user collected. The rows keep the array's order. A
 * null array gives an empty list.
 */
package com.velreto.dto.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of the shop street's stores, or the stores the user collected.
 */
public class ShopListDto {
    private final ArrayList<ShopTitleDto> storelist = new ArrayList<ShopTitleDto>();

    /**
     * Takes the array itself, so the caller picks the array out of the server's answer. A null
     * array leaves storelist empty.
     */
    public ShopListDto(JSONArray stores) {
        for (int i = 0; stores != null && i < stores.length(); i++) {
            storelist.add(new ShopTitleDto(stores.optJSONObject(i)));
        }
    }

    public ArrayList<ShopTitleDto> getStorelist() {
        return storelist;
    }

    /** One store row: its id, street type, logo, name and description. */
    public static class ShopTitleDto implements Serializable {
        private final String store_id, type, store_logo, store_name, description;

        public ShopTitleDto(JSONObject o) {
            store_id = o.optString("store_id");
            type = o.optString("type");
            store_logo = o.optString("store_logo");
            store_name = o.optString("store_name");
            description = o.optString("description");
        }

        public String getStore_id() {
            return store_id;
        }

        public String getType() {
            return type;
        }

        public String getStore_logo() {
            return store_logo;
        }

        public String getStore_name() {
            return store_name;
        }

        public String getDescription() {
            return description;
        }
    }
}
