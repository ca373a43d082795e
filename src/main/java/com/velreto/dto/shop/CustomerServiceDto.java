package com.velreto.dto.shop;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One of a car shop's sales contacts: a phone number and the forum user to chat with.
 */
public class CustomerServiceDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    private String uname;
    private String csName;
    private String csHead;
    private String telNumber;

    public CustomerServiceDto(JSONObject o) {
        uid = o.optString("uid");
        uname = o.optString("uname");
        csName = o.optString("csname");
        csHead = o.optString("cshead");
        telNumber = o.optString("tel");
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getCsName() {
        return csName;
    }

    public String getCsHead() {
        return csHead;
    }

    public String getTelNumber() {
        return telNumber;
    }
}
