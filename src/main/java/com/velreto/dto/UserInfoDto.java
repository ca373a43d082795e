/*
 * Immutable profile read in one pass from the forum's JSON. Numbers come from optInt and text from
 * optString, so missing keys give 0 or the empty string, and the constructor never throws.
 */
package com.velreto.dto;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A forum user's profile: name, avatar, signature, gold (extcredits2) and growth (extcredits4)
 * with the limit of the user's group, and the numbers of threads and replies.
 */
public class UserInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int uid;
    private final String userName;
    private final String sign;
    private final String avatar;
    private final String groupIcon;
    private final int gold;
    private final int exp;
    private final int expLimit;
    private final int threads;
    private final int replies;

    /** Reads a profile in the form the forum server sends it. */
    public UserInfoDto(JSONObject json) {
        uid = json.optInt("uid");
        userName = json.optString("username");
        sign = json.optString("sign");
        avatar = json.optString("avatar");
        groupIcon = json.optString("groupicon");
        // Gold and growth are read from the server's extcredits2 and extcredits4 keys; a missing
        // or non-numeric value becomes 0 rather than an error.
        gold = json.optInt("extcredits2");
        exp = json.optInt("extcredits4");
        // The growth limit of the user's group is read next to exp, so a caller can show, e.g.,
        // exp 40 against a limit of 100.
        expLimit = json.optInt("explimit");
        threads = json.optInt("threads");
        replies = json.optInt("replies");
    }

    public int getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getSign() {
        return sign;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public int getGold() {
        return gold;
    }

    public int getExp() {
        return exp;
    }

    public int getExpLimit() {
        return expLimit;
    }

    public int getThreads() {
        return threads;
    }

    public int getReplies() {
        return replies;
    }
}
