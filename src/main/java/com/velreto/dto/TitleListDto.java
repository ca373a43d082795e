/*
 * Holds one row of a channel list. It is either built from server JSON by the second constructor
 * or left empty by the no-argument one for a caller to fill. Only isread and localDateTime can
 * change after construction. Neither is read from the JSON, so both hold state kept on the device.
 */
package com.velreto.dto;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One row of a channel's title list: an article ("adtype" -1) or a banner that forwards to
 * something else (adtype 0 article, 1 channel link, 2-4 channel lists, 6 forum thread, 8 link).
 */
public class TitleListDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String title;
    private String description;
    private String pic;
    private String dateTime;
    private String isread;
    private int assignShare;
    /**
     * Initialized to "-1" so that even a row made with the empty constructor counts as a plain
     * article rather than a banner.
     */
    private String adtype = "-1";
    private String adchannelid;
    private String adcontentid;
    private String url;
    private String typeid;
    private String localDateTime;

    public TitleListDto() {
    }

    /** A row as the news server lists it. */
    public TitleListDto(JSONObject o) {
        // optInt gives 0 for a missing or non-numeric id, so an id of 0 cannot be told apart from
        // an absent one.
        id = o.optInt("id");
        title = o.optString("title");
        description = o.optString("description");
        pic = o.optString("pic");
        dateTime = o.optString("datetime");
        assignShare = o.optInt("assignShare");
        // A row whose JSON lacks "adtype" gets "-1" and is read as a plain article; other values
        // are kept as unchecked text.
        adtype = o.optString("adtype", "-1");
        adchannelid = o.optString("adchannelid");
        adcontentid = o.optString("adcontentid");
        url = o.optString("url");
        typeid = o.optString("typeid");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPic() {
        return pic;
    }

    public String getDateTime() {
        return dateTime;
    }

    /** "1" once the row was opened. */
    public String getIsread() {
        return isread;
    }

    public void setIsread(String isread) {
        this.isread = isread;
    }

    /** 1: sharing the article earns double credits. */
    public int getAssignShare() {
        return assignShare;
    }

    public String getAdtype() {
        return adtype;
    }

    public String getAdchannelid() {
        return adchannelid;
    }

    public String getAdcontentid() {
        return adcontentid;
    }

    public String getUrl() {
        return url;
    }

    /** The channel (section) the row belongs to. */
    public String getTypeid() {
        return typeid;
    }

    /** When the row was cached locally, in epoch milliseconds. */
    public String getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }
}
