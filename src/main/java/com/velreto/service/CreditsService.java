/*
 * Talks to the forum server's credits endpoint with blocking HTTP calls through NetUtil. It turns
 * the JSON replies into results that callers can use without null checks.
 */
package com.velreto.service;

import com.velreto.dto.CreditsDto;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The forum server's credits: coins (金币, extcredits2) and growth (成长, extcredits4) that it
 * awards for actions such as sign-in, shares and comments. Every call blocks, so it runs off the
 * UI thread.
 */
public class CreditsService {
    public static final String CREDITS_URL = HttpQuery.BBS_HOST + "/api/credits.php";
    /**
     * A single eager instance; the class holds no state besides the endpoint address.
     */
    private static final CreditsService instance = new CreditsService();

    public static CreditsService getInstance() {
        return instance;
    }

    /** 1 when the server takes sign-ins, else 0 (also when it can't be reached). */
    public int sendSignin() {
        String json = NetUtil.httpGet(CREDITS_URL + "?action=signinstatus");
        try {
            // A reply without status reads as 0 through optInt, and JSON that won't parse lands in
            // the catch, so only a well-formed status comes through.
            return json == null ? 0 : new JSONObject(json).optInt("status");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Reports an action (the parameters action, uid and mac, and more for some actions) and
     * returns the award; never null: errorid 0 when the server can't be reached.
     */
    public CreditsDto sendCredits(Map<String, String> params) {
        String json = NetUtil.httpPost(CREDITS_URL, params);
        try {
            // A failed request and a malformed reply both give the no-argument CreditsDto.
            return json == null ? new CreditsDto() : new CreditsDto(new JSONObject(json));
        } catch (JSONException e) {
            return new CreditsDto();
        }
    }
}
