/*
 * Mutable bean for one comment, filled field by field through its setters and read back through
 * the getters. It parses nothing, so every field stays null until its setter is called and is
 * stored exactly as given.
 */
package com.velreto.dto;

/**
 * One comment on an article or a prize, with the comment it replies to (empty when none).
 */
public class CommentDataDto {
    private String commentId;
    private String userId;
    private String userName;
    private String content;
    private String dateTime;
    /**
     * The three reply fields describe the earlier comment this one answers: its author's id, its
     * author's name and its text. A caller sets them together, and they stay null unless set.
     */
    private String replyuid;
    private String replyuname;
    private String replymsg;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** When it was written: epoch seconds or "yyyy-MM-dd HH:mm[:ss]". */
    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getReplyuid() {
        return replyuid;
    }

    public void setReplyuid(String replyuid) {
        this.replyuid = replyuid;
    }

    public String getReplyuname() {
        return replyuname;
    }

    public void setReplyuname(String replyuname) {
        this.replyuname = replyuname;
    }

    public String getReplymsg() {
        return replymsg;
    }

    public void setReplymsg(String replymsg) {
        this.replymsg = replymsg;
    }
}
