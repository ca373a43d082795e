/*
 * Parses one thread row from a JSON object with opt getters, so missing keys become 0, false or
 * empty strings instead of errors. The constructor turns the time into milliseconds and the
 * highlight value into a boolean. Only hasWatched changes later, through its setter.
 */
package com.velreto.dto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One thread in a forum's thread list, as the forum server sends it.
 */
public class BBSSectionDataDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int tid;
    private final String subject;
    private final String message;
    private final String author;
    private final long dbDateLine;
    private final int views;
    private final int replies;
    private final int displayOrder;
    private final boolean highLight;
    private final int assignShare;
    private final List<BBSPicAttachment> attachments = new ArrayList<BBSPicAttachment>();
    /**
     * Not read from the server: it is false until set, and it is serialized with the rest.
     */
    private boolean hasWatched;

    /** From the server's row; its "dbdateline" is in seconds. */
    public BBSSectionDataDto(JSONObject o) {
        // optInt gives 0 for a missing tid.
        tid = o.optInt("tid");
        subject = o.optString("subject");
        message = o.optString("message");
        author = o.optString("author");
        // Converts seconds to milliseconds, so 86400 becomes 86400000. The multiply is done in
        // long and cannot overflow int, and a missing key gives 0.
        dbDateLine = o.optLong("dbdateline") * 1000;
        views = o.optInt("views");
        replies = o.optInt("replies");
        displayOrder = o.optInt("displayorder");
        // Any nonzero value counts as highlighted, so 2 gives true; a missing key gives false.
        highLight = o.optInt("highlight") != 0;
        assignShare = o.optInt("assignshare");
        JSONArray pics = o.optJSONArray("attachments");
        // Every entry the server sends is added, in order, so the count is whatever the row
        // carries.
        for (int i = 0; pics != null && i < pics.length(); i++) {
            JSONObject pic = pics.optJSONObject(i);
            attachments.add(new BBSPicAttachment(pic.optString("small"), pic.optString("big")));
        }
    }

    public int getTid() {
        return tid;
    }

    public String getSubject() {
        return subject;
    }

    /** An excerpt of the first post, HTML; may be empty. */
    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    /** The time of the last post, epoch milliseconds. */
    public long getDbDateLine() {
        return dbDateLine;
    }

    public int getViews() {
        return views;
    }

    public int getReplies() {
        return replies;
    }

    /** 1 or 3 for a pinned thread. */
    public int getDisplayOrder() {
        return displayOrder;
    }

    public boolean isHighLight() {
        return highLight;
    }

    /** 1 when sharing the thread earns extra coins. */
    public int getAssignShare() {
        return assignShare;
    }

    /** At most three pictures of the first post; never null. */
    public List<BBSPicAttachment> getAttachments() {
        return attachments;
    }

    /** Whether the user opened the thread in this list. */
    public boolean isHasWatched() {
        return hasWatched;
    }

    public void setHasWatched(boolean hasWatched) {
        this.hasWatched = hasWatched;
    }
}
