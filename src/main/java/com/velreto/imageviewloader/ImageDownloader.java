/*
 * Loads pictures with the base class's memory cache only. Every miss downloads and decodes the
 * bytes afresh, with no disk copy.
 */
package com.velreto.imageviewloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velreto.util.NetUtil;

/**
 * The memory-only picture loader, for pictures that change often (avatars, thumbnails).
 */
public class ImageDownloader extends BaseImageDownloader {
    private static ImageDownloader instance;

    public static synchronized ImageDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    @Override
    protected Bitmap fetch(String url) {
        byte[] data = NetUtil.getBytes(url);
        // A failed download gives null, so the base class neither caches nor shows anything.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
