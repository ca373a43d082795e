/*
 * Holds one message of a private exchange together with the paging strings of the page it came on.
 * All values stay strings as received. Avatar and text can be replaced later, while sender, time
 * and paging are set only by the full constructor.
 */
package com.velreto.dto;

import java.io.Serializable;

/**
 * One private message of a thread between two users, with the page of the thread it came on.
 */
public class BBSSendMessageContent implements Serializable {
    private String msgfromuid;
    private String realavatar;
    private String message;
    private String dateline;
    private String page;
    private String pages;

    /**
     * Leaves every field null. Only avatar and text have setters, so the sender, time and paging
     * stay null on an instance built this way.
     */
    public BBSSendMessageContent() {
    }

    public BBSSendMessageContent(String msgfromuid, String realavatar, String message,
            String dateline, String page, String pages) {
        this.msgfromuid = msgfromuid;
        this.realavatar = realavatar;
        this.message = message;
        this.dateline = dateline;
        this.page = page;
        this.pages = pages;
    }

    public String getMsgfromuid() {
        return msgfromuid;
    }

    public String getRealavatar() {
        return realavatar;
    }

    public void setRealavatar(String realavatar) {
        this.realavatar = realavatar;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Seconds. */
    public String getDateline() {
        return dateline;
    }

    public String getPage() {
        return page;
    }

    public String getPages() {
        return pages;
    }
}
