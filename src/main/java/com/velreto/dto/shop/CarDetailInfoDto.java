/*
 * Adds no state of its own: it hands the JSON to the GoodsInfoDto constructor and exposes the
 * goods id and name under car-detail names.
 */
package com.velreto.dto.shop;

import org.json.JSONObject;

/**
 * A cars street product (a car or a service of a 4S, car-wash or car-street shop): goods of the
 * mall whose type is the car shop's.
 */
public class CarDetailInfoDto extends GoodsInfoDto {

    public CarDetailInfoDto(JSONObject o) {
        super(o);
    }

    public String getCarDetailId() {
        return getGoodsid();
    }

    public String getDetailName() {
        return getGoodsname();
    }
}
