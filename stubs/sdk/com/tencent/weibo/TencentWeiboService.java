// Stand-in for the Tencent Weibo service (its SDK's sign-in and the API that adds a weibo), which
// can't be had here. Sign-in is not rebuilt: a text goes out as the signed-in user's. add checks
// the text as the service does and keeps what it published in `posts`.
package com.tencent.weibo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TencentWeiboService {
    public static final int OK = 0;
    public static final int BAD_TEXT = 67;

    public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    /** Publishes a text of at most 140 characters (two ASCII ones count as one). */
    public static int add(String text) {
        int length = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            length += text.charAt(i) > 127 ? 2 : 1;
        }
        if (length == 0 || (length + 1) / 2 > 140) {
            return BAD_TEXT;
        }
        posts.add(text);
        return OK;
    }
}
