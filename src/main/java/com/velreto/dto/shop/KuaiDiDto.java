/*
 * Holds one step of a courier trail, its text and its time, both read as strings with "" for a
 * missing key.
 */
package com.velreto.dto.shop;

import org.json.JSONObject;

/**
 * One step of a parcel's courier trail: what happened and when.
 */
public class KuaiDiDto {
    private final String context, time;

    public KuaiDiDto(JSONObject o) {
        context = o.optString("context");
        time = o.optString("time");
    }

    public String getContext() {
        return context;
    }

    public String getTime() {
        return time;
    }
}
