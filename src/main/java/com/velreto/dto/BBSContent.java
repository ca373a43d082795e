/*
 * Holds one post of a thread, parsed from a server JSON object, together with paging and forum
 * data that the caller passes in. Every field is read with opt getters, so a missing key gives an
 * empty string or 0 instead of an exception. All fields are final, but the attachment list is
 * handed out as is.
 */
package com.velreto.dto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One post (floor) of a forum thread, with the page it was read on. The first post also carries
 * the thread's subject, board, counts and share settings.
 */
public class BBSContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tid;
    private final String pid;
    private final String authorid;
    private final String author;
    private final String number;
    private final String dbdateline;
    private final String subject;
    private final String message;
    private final String repMessage;
    private final String realavatar;
    private final String groupicon;
    private final String replies;
    private final String ratelogUsername;
    private final String ratelogScore;
    private final String ratelogReason;
    private final int assignShare;
    private final String shareSinaWeibo;
    private final String shareWeiXinFriends;
    private final String shareWeiXinFriendCircle;
    private final String forumname;
    private final String page;
    private final String pages;
    /**
     * Filled only by the constructor. The getter returns this list itself, so callers can change
     * its contents.
     */
    private final List<BBSPicAttachment> bbsPicAttachmentList = new ArrayList<BBSPicAttachment>();

    /** From a post of the server's thread page; page, pages and forumname are the page's. */
    public BBSContent(JSONObject o, String page, String pages, String forumname) {
        // These three come from the caller, not from o, and are the same for every post built from
        // one page.
        this.page = page;
        this.pages = pages;
        this.forumname = forumname;
        tid = o.optString("tid");
        pid = o.optString("pid");
        authorid = o.optString("authorid");
        author = o.optString("author");
        number = o.optString("number");
        dbdateline = o.optString("dbdateline");
        subject = o.optString("subject");
        message = o.optString("message");
        repMessage = o.optString("repmessage");
        realavatar = o.optString("realavatar");
        groupicon = o.optString("groupicon");
        // The two counts are joined as strings. For example, views 120 and replies 8 give "120/8",
        // and if both keys are absent the result is just "/".
        replies = o.optString("views") + "/" + o.optString("replies");
        ratelogUsername = o.optString("ratelog_username");
        ratelogScore = o.optString("ratelog_score");
        ratelogReason = o.optString("ratelog_reason");
        // optInt gives 0 when the key is missing, so a post without the key counts as not earning
        // coins.
        assignShare = o.optInt("assignshare");
        shareSinaWeibo = o.optString("sharesinaweibo");
        shareWeiXinFriends = o.optString("shareweixinfriends");
        shareWeiXinFriendCircle = o.optString("shareweixinfriendcircle");
        // If there is no attachments key the list stays empty; the null check sits in the loop
        // condition.
        JSONArray pics = o.optJSONArray("attachments");
        for (int i = 0; pics != null && i < pics.length(); i++) {
            JSONObject pic = pics.optJSONObject(i);
            // One attachment per entry, in the server's order; a missing small or big key becomes
            // an empty string.
            bbsPicAttachmentList.add(new BBSPicAttachment(pic.optString("small"),
                    pic.optString("big")));
        }
    }

    public String getTid() {
        return tid;
    }

    public String getPid() {
        return pid;
    }

    public String getAuthorid() {
        return authorid;
    }

    public String getAuthor() {
        return author;
    }

    /** The floor, "1" for the thread's first post. */
    public String getNumber() {
        return number;
    }

    /** The post time in epoch seconds. */
    public String getDbdateline() {
        return dbdateline;
    }

    /** The thread's subject; empty but on the first post. */
    public String getSubject() {
        return subject;
    }

    /** The post's HTML. */
    public String getMessage() {
        return message;
    }

    /** The HTML of the post this one replies to; empty for a plain post. */
    public String getRepMessage() {
        return repMessage;
    }

    public String getRealavatar() {
        return realavatar;
    }

    public String getGroupicon() {
        return groupicon;
    }

    /** "views/replies" of the thread. */
    public String getReplies() {
        return replies;
    }

    /**
     * The rating user, score and reason stay the server's strings, and are empty when the keys are
     * absent.
     */
    public String getRatelog_username() {
        return ratelogUsername;
    }

    public String getRatelog_score() {
        return ratelogScore;
    }

    public String getRatelog_reason() {
        return ratelogReason;
    }

    /** 1 when sharing the thread earns extra coins. */
    public int getAssignShare() {
        return assignShare;
    }

    public String getShareSinaWeibo() {
        return shareSinaWeibo;
    }

    public String getShareWeiXinFriends() {
        return shareWeiXinFriends;
    }

    public String getShareWeiXinFriendCircle() {
        return shareWeiXinFriendCircle;
    }

    public String getForumname() {
        return forumname;
    }

    public String getPage() {
        return page;
    }

    public String getPages() {
        return pages;
    }

    public List<BBSPicAttachment> getBbsPicAttachmentList() {
        return bbsPicAttachmentList;
    }
}
