package com.velreto.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The addresses the app builds for the forum's user data, and form posts to an address that
 * may come without its scheme.
 */
public class HttpQuery {
    public static final String BBS_HOST = "http://bbs.forum.example";
    public static final String USER_URL = BBS_HOST + "/api/user.php";

    /** The avatar picture of a user; no network. */
    public static String getUserHead(String uid) {
        // A null uid gives an empty uid parameter rather than the text null.
        return BBS_HOST + "/avatar.php?uid=" + (uid == null ? "" : uid);
    }

    /** Form POST to baseUrl/interfaceName; the answer, or null on any failure. */
    public static String httpPostQuest(String baseUrl, String interfaceName,
            Map<String, String> params) {
        return NetUtil.httpPost(http(baseUrl + "/" + interfaceName), params);
    }

    /** Multipart POST of the fields and the files (as file1, file2, ...); the answer or null. */
    public static String post(String url, Map<String, String> params, List<String> files) {
        Map<String, File> parts = new LinkedHashMap<String, File>();
        for (String path : files) {
            // Part names follow insertion order, so two paths become file1 and file2; a repeated
            // path still gets its own name because the key comes from the map's current size.
            parts.put("file" + (parts.size() + 1), new File(path));
        }
        return NetUtil.postMultipart(http(url), params, parts);
    }

    private static String http(String url) {
        return url.contains("://") ? url : "http://" + url;
    }
}
