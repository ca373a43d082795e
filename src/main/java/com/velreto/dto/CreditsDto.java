/*
 * Holds the server's reply to a credits action, read once from JSON by one constructor. The
 * no-argument constructor instead gives an empty result: errorid 0, no update, and "0" coins and
 * growth.
 */
package com.velreto.dto;

import org.json.JSONObject;

/**
 * The server's answer to a credits action: errorid 1 when it took the action, updatecredit when
 * it gave an award, the rule's name and the coins (extcredits2) and growth (extcredits4) given.
 */
public class CreditsDto {
    private int errorid;
    private boolean updatecredit;
    private String rulename;
    private String extcredits2 = "0";
    private String extcredits4 = "0";
    /**
     * Not read from the JSON; it stays 0 until setType is called.
     */
    private int type;

    public CreditsDto() {
    }

    public CreditsDto(JSONObject json) {
        errorid = json.optInt("errorid");
        updatecredit = json.optBoolean("updatecredit");
        rulename = json.optString("rulename");
        // The "0" fallback keeps both amounts as numeric text when the server leaves them out.
        extcredits2 = json.optString("extcredits2", "0");
        extcredits4 = json.optString("extcredits4", "0");
    }

    public int getErrorid() {
        return errorid;
    }

    public boolean isUpdatecredit() {
        return updatecredit;
    }

    public String getRulename() {
        return rulename;
    }

    public String getExtcredits2() {
        return extcredits2;
    }

    public String getExtcredits4() {
        return extcredits4;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
