/*
 * Immutable record of one reply, read from JSON in its constructor. It keeps the thread's ids,
 * forum name and subject next to the reply's own time and text.
 */
package com.velreto.dto;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A reply that a user wrote, with the thread it belongs to.
 */
public class UserCommentDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tid;
    private final String fid;
    private final String forumname;
    private final String subject;
    private final String dateline;
    private final String message;

    /**
     * Every field uses optString, so a missing key gives an empty string, never an exception; ids
     * and time are kept as text, unparsed.
     */
    public UserCommentDto(JSONObject o) {
        tid = o.optString("tid");
        fid = o.optString("fid");
        forumname = o.optString("forumname");
        subject = o.optString("subject");
        dateline = o.optString("dateline");
        message = o.optString("message");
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

    /** The subject of the thread replied to. */
    public String getSubject() {
        return subject;
    }

    /** When the reply was written, as text. */
    public String getDateline() {
        return dateline;
    }

    /** The reply's text. */
    public String getMessage() {
        return message;
    }
}
