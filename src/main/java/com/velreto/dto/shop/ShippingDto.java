/*
 * Holds one of a store's shipping methods as an id and a name, both read as strings.
 */
package com.velreto.dto.shop;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One of a store's shipping methods.
 */
public class ShippingDto implements Serializable {
    private final String shippingid, shippingname;

    /**
     * A missing key gives "", never null.
     */
    public ShippingDto(JSONObject o) {
        shippingid = o.optString("shippingid");
        shippingname = o.optString("shippingname");
    }

    public String getShippingid() {
        return shippingid;
    }

    public String getShippingname() {
        return shippingname;
    }
}
