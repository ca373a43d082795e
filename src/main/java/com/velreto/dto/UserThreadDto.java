/*
 * Immutable record of one thread the user started, read from JSON with optString, so a missing key
 * gives an empty string and nothing is parsed.
 */
package com.velreto.dto;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A thread that a user started, as their thread list shows it.
 */
public class UserThreadDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tid;
    private final String fid;
    private final String forumname;
    private final String subject;
    private final String lastpostTime;

    public UserThreadDto(JSONObject o) {
        tid = o.optString("tid");
        fid = o.optString("fid");
        forumname = o.optString("forumname");
        subject = o.optString("subject");
        // The JSON key is "lastpost_time"; the value stays text in whatever form the server sends.
        lastpostTime = o.optString("lastpost_time");
    }

    public String getTid() {
        return tid;
    }

    public String getFid() {
        return fid;
    }

    public String getForumname() {
        return forumname;
    }

    public String getSubject() {
        return subject;
    }

    public String getLastpostTime() {
        return lastpostTime;
    }
}
