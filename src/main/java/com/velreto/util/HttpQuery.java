package com.velreto.util;

/**
 * The addresses the app builds for the forum's user data.
 */
public class HttpQuery {
    public static final String BBS_HOST = "http://bbs.forum.example";
    public static final String USER_URL = BBS_HOST + "/api/user.php";

    /** The avatar picture of a user; no network. */
    public static String getUserHead(String uid) {
        return BBS_HOST + "/avatar.php?uid=" + (uid == null ? "" : uid);
    }
}
