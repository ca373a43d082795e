/*
 * Builds the share page addresses by appending ids to fixed hosts; the ids are not URL-encoded.
 */
package com.velreto.util;

/**
 * The addresses of the share pages; each has a query, so callers append "&name=value".
 */
public class ShareUtils {
    public static final String SHARE_HOST = "http://share.example/apiv2";

    public static String getShareUrl_TEHUI(String id) {
        return SHARE_HOST + "/tehuishare/index.php?id=" + id;
    }

    public static String getShareUrl_DUIJIANG(String id) {
        return SHARE_HOST + "/duijiangshare/index.php?id=" + id;
    }

    public static String getShareUrl_ZIXUN(String channeltype, String id) {
        // Unlike the other two, this address uses its own host and passes the channel as cid and
        // the article as aid.
        return "http://share.news.portal.example/android_3.1.php?cid=" + channeltype + "&aid=" + id;
    }
}
