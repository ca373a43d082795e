// Stand-in for the Sina Weibo service (its SDK's single sign-on and the API that publishes a
// weibo), which can't be had here. Sign-in is not rebuilt: authorize grants a new token at once,
// as a user who accepts would. update checks the token, the text and the picture as the service
// does, and keeps what it published in `posts`.
package com.sina.weibo;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SinaWeiboService {
    public static final int OK = 0;
    public static final int INVALID_TOKEN = 21332;
    public static final int BAD_TEXT = 20012;
    public static final int BAD_PICTURE = 20005;

    /** Gets the token of a sign-in that went through, and its lifetime in seconds. */
    public interface AuthListener {
        void onComplete(String token, long expiresIn);
    }

    /** A published weibo; picture is null for a text-only one. */
    public static class Post {
        public final String text;
        public final byte[] picture;

        Post(String text, byte[] picture) {
            this.text = text;
            this.picture = picture;
        }
    }

    public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    public static void authorize(final AuthListener listener) {
        final String token = UUID.randomUUID().toString();
        tokens.add(token);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(token, 30L * 24 * 3600));
    }

    /** Publishes a weibo of at most 140 characters (two ASCII ones count as one). */
    public static int update(String token, String text, String picturePath) {
        if (token == null || !tokens.contains(token)) {
            return INVALID_TOKEN;
        }
        int length = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            length += text.charAt(i) > 127 ? 2 : 1;
        }
        if (length == 0 || (length + 1) / 2 > 140) {
            return BAD_TEXT;
        }
        byte[] picture = null;
        if (picturePath != null) {
            try {
                RandomAccessFile file = new RandomAccessFile(picturePath, "r");
                picture = new byte[(int) file.length()];
                file.readFully(picture);
                file.close();
            } catch (IOException e) {
                return BAD_PICTURE;
            }
            if (picture.length == 0) {
                return BAD_PICTURE;
            }
        }
        posts.add(new Post(text, picture));
        return OK;
    }
}
