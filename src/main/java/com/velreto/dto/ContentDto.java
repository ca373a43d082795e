/*
 * Holds one article built from a server JSON object in a single constructor pass. Text fields come
 * from optString, so a missing key leaves the empty string rather than null. The two numeric
 * fields come from optInt, so a missing or non-numeric value leaves 0. The neighbour ids default
 * to "-1" and are the only mutable fields, so a caller can rewrite them after the object is built.
 * Being Serializable, the whole article can be stored or handed on as one value.
 */
package com.velreto.dto;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One article as the news server sends it: its HTML text, source, neighbours and share texts.
 */
public class ContentDto implements Serializable {
    /**
     * Kept fixed so that serialized copies stay readable while the fields stay compatible; an
     * incompatible change to the fields needs a new number.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String typeid;
    private String title;
    private String content;
    private String source;
    private String time;
    private String linkcontent;
    private String shareImageUrl;
    private String shareWeiXinFriends;
    private String shareWeiXinFriendCircle;
    private String shareSinaWeibo;
    private String nextId;
    private String preId;
    private String channeltype;
    private String oldTypeid;
    private int assignShare;
    private int fromOffdownload;

    public ContentDto(JSONObject o) {
        id = o.optString("id");
        typeid = o.optString("typeid");
        title = o.optString("title");
        content = o.optString("content");
        source = o.optString("source");
        time = o.optString("time");
        linkcontent = o.optString("linkcontent");
        shareImageUrl = o.optString("shareImageUrl");
        shareWeiXinFriends = o.optString("shareWeiXinFriends");
        shareWeiXinFriendCircle = o.optString("shareWeiXinFriendCircle");
        shareSinaWeibo = o.optString("shareSinaWeibo");
        // A missing key gives "-1" instead of "". For example, an article with no "nextId" key
        // reports getNextId() as "-1", which marks that there is no next article.
        nextId = o.optString("nextId", "-1");
        preId = o.optString("preId", "-1");
        channeltype = o.optString("channeltype");
        oldTypeid = o.optString("oldTypeid");
        // optInt yields 0 when the key is missing or not a number, so 0 stands both for unset and
        // for a real zero.
        assignShare = o.optInt("assignShare");
        fromOffdownload = o.optInt("fromOffdownload");
    }

    public String getId() {
        return id;
    }

    /** The channel (section) of the article. */
    public String getTypeid() {
        return typeid;
    }

    public String getTitle() {
        return title;
    }

    /** The article's HTML; parts may be separated by "&lt;hr /&gt;". */
    public String getContent() {
        return content;
    }

    public String getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    /** The original article's address, "" when none. */
    public String getLinkcontent() {
        return linkcontent;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public String getShareWeiXinFriends() {
        return shareWeiXinFriends;
    }

    public String getShareWeiXinFriendCircle() {
        return shareWeiXinFriendCircle;
    }

    public String getShareSinaWeibo() {
        return shareSinaWeibo;
    }

    /** The next article's id, "-1" when none. */
    public String getNextId() {
        return nextId;
    }

    /**
     * Setting either neighbour to "-1" marks that side as having no article, matching the
     * constructor's default.
     */
    public void setNextId(String nextId) {
        this.nextId = nextId;
    }

    /** The previous article's id, "-1" when none. */
    public String getPreId() {
        return preId;
    }

    public void setPreId(String preId) {
        this.preId = preId;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public String getOldTypeid() {
        return oldTypeid;
    }

    public int getAssignShare() {
        return assignShare;
    }

    /** 1 when the article was downloaded for reading offline. */
    public int getFromOffdownload() {
        return fromOffdownload;
    }
}
