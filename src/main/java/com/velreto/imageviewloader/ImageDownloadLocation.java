/*
 * Loads pictures while keeping a file copy on disk through FileCache, as well as the in-memory
 * cache of the base class. A fetch reads the disk first and falls back to the network, then saves
 * the downloaded bytes. kept ties the memory copy to the file: deleting the file invalidates the
 * memory entry. removePic clears both. One instance is shared per application context.
 */
package com.velreto.imageviewloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.velreto.util.ImageUtil;
import com.velreto.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The picture loader that keeps what it downloads on disk (FileCache) as well as in memory.
 */
public class ImageDownloadLocation extends BaseImageDownloader {
    private static ImageDownloadLocation instance;
    private final Context context;
    private final FileCache fileCache;

    private ImageDownloadLocation(Context context) {
        this.context = context;
        fileCache = new FileCache(context);
    }

    /** The one instance of the running application. */
    public static synchronized ImageDownloadLocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared with the application context, so a new application context gets a new loader.
        // The instance never holds an activity.
        if (instance == null || instance.context != app) {
            instance = new ImageDownloadLocation(app);
        }
        return instance;
    }

    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int pixels) {
        return ImageUtil.toRoundCorner(bitmap, pixels);
    }

    public FileCache getFileLocationCache() {
        return fileCache;
    }

    /** Loads the picture with its corners rounded by {@code roundPx} pixels. */
    public void download(String url, ImageView imageView, final int roundPx) {
        // Rounding runs in the setter at show time, so the cache keeps the plain picture and the
        // same address can be shown with different radii.
        download(url, imageView, new OnSetBitmapListener() {
            public void onSetBitmap(ImageView view, Bitmap bitmap) {
                view.setImageBitmap(getRoundCornerBitmap(bitmap, roundPx));
            }
        });
    }

    @Override
    public void removePic(String url) {
        super.removePic(url);
        if (url != null) {
            // The delete result is ignored; a file that was never written is fine.
            fileCache.getFromFileCache(url).delete();
        }
    }

    /** A picture whose file was deleted (cache cleared, avatar changed) is fetched again. */
    @Override
    protected boolean kept(String url) {
        // Checked on every memory lookup, so after the file is deleted, the next load misses
        // memory and downloads again.
        return fileCache.getFromFileCache(url).exists();
    }

    @Override
    protected Bitmap fetch(String url) {
        File file = fileCache.getFromFileCache(url);
        // A file that exists but can't be decoded falls through to the network, and the new bytes
        // overwrite it.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        byte[] data = NetUtil.getBytes(url);
        if (data == null) {
            return null;
        }
        // Saving happens before decoding, so even a failed write still returns the picture; it is
        // only downloaded again next time.
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
            // still shown, only not kept
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
