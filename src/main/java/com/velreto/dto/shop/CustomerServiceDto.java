/*
 * Holds one sales contact of a car shop, read from a server JSON object once and read-only after
 * that; every field is a string.
 */
package com.velreto.dto.shop;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One of a car shop's sales contacts: a forum user with a phone.
 */
public class CustomerServiceDto implements Serializable {
    private final String csHead, csName, telNumber, uid, uname;

    /**
     * Every key is read with optString, so a missing key gives an empty string and no getter ever
     * returns null.
     */
    public CustomerServiceDto(JSONObject o) {
        csHead = o.optString("csHead");
        csName = o.optString("csName");
        telNumber = o.optString("telNumber");
        uid = o.optString("uid");
        uname = o.optString("uname");
    }

    public String getCsHead() {
        return csHead;
    }

    public String getCsName() {
        return csName;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }
}
