/*
 * Holds a favourite article as eleven string fields with paired setters and getters. A new
 * instance has every field null until set. Nothing here checks or links the fields; whatever reads
 * from or writes to the local store decides which ones are filled.
 */
package com.velreto.dto;

/**
 * An article the user kept among their favourites ("我的收藏"), as the local store keeps it.
 */
public class Collection {
    private String title;
    /**
     * content and contents are separate fields with separate accessors, so setting one leaves the
     * other untouched.
     */
    private String content;
    private String date;
    private String img;
    private String type;
    private String typeid;
    private String channeltype;
    private String intenttype;
    private String contents;
    private String linkcontent;
    private String oldsectionid;

    /**
     * Each setter stores what it is given, null included, with no check.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public void setChanneltype(String channeltype) {
        this.channeltype = channeltype;
    }

    public void setIntenttype(String intenttype) {
        this.intenttype = intenttype;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public void setLinkcontent(String linkcontent) {
        this.linkcontent = linkcontent;
    }

    public void setOldsectionid(String oldsectionid) {
        this.oldsectionid = oldsectionid;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getImg() {
        return img;
    }

    public String getType() {
        return type;
    }

    public String getTypeid() {
        return typeid;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public String getIntenttype() {
        return intenttype;
    }

    public String getContents() {
        return contents;
    }

    public String getLinkcontent() {
        return linkcontent;
    }

    public String getOldsectionid() {
        return oldsectionid;
    }
}
