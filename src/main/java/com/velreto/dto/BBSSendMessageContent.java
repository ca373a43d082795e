package com.velreto.dto;

import java.io.Serializable;

/**
 * One forum private message of a conversation, with the page it was read on.
 */
public class BBSSendMessageContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String msgfromuid;
    private String realavatar;
    private String message;
    private String dateline;
    private String page;
    private String pages;

    public BBSSendMessageContent() {
    }

    /** The sender's uid. */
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

    /** When it was sent, epoch seconds. */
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
