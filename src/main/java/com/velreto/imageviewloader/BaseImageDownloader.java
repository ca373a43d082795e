/*
 * Loads pictures by address into image views. Work is split between a shared pool of worker
 * threads and the UI thread. Memory is checked first; a miss runs fetch, which subclasses supply,
 * on the pool. The result is posted back to the main looper. Before showing, the picture is
 * checked against the view's latest wanted address, so a reused view only ever shows its newest
 * address. Subclasses can also override kept, to make a memory copy invalid once their own stored
 * copy is gone.
 */
package com.velreto.imageviewloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into views off the UI thread, with a memory cache. A view that is given a new
 * address before the old picture arrives only ever shows the newest one.
 */
public abstract class BaseImageDownloader {

    /** Set in place of the plain setImageBitmap, on the UI thread. */
    public interface OnSetBitmapListener {
        void onSetBitmap(ImageView imageView, Bitmap bitmap);
    }

    /**
     * Static, so all loaders share these three threads; at most three fetches run at once across
     * the app.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so show always runs on the UI thread, wherever the fetch finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * No sizeOf override, so 60 counts entries, not bytes: the 61st picture evicts the least
     * recently used one.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(60);
    /**
     * Maps each view to the last address asked for it. Weak keys let discarded views drop out.
     * Every access locks the map.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

    /** Fetches the picture from where this loader keeps it; null when it can't be had. */
    protected abstract Bitmap fetch(String url);

    /** The picture (blocking), from memory or fetched; null when it can't be had. */
    public Bitmap downloadBitmap(String url) {
        // An empty or null address never reaches fetch or the cache.
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = fromMemory(url);
        if (bitmap == null) {
            bitmap = fetch(url);
            if (bitmap != null) {
                // Only successful pictures are cached; a failed fetch is tried again on the next
                // request.
                memory.put(url, bitmap);
            }
        }
        return bitmap;
    }

    /** False once the loader's own copy of the picture is gone; memory then no longer serves it. */
    protected boolean kept(String url) {
        return true;
    }

    private Bitmap fromMemory(String url) {
        // A memory copy whose kept check fails is dropped first, so the get below misses and a
        // fresh fetch follows.
        if (!kept(url)) {
            memory.remove(url);
        }
        return memory.get(url);
    }

    /** Forgets the picture so that the next download fetches it again. */
    public void removePic(String url) {
        if (url != null) {
            memory.remove(url);
        }
    }

    public void download(String url, ImageView imageView) {
        load(url, imageView, null, null);
    }

    public void download(String url, ImageView imageView, OnSetBitmapListener listener) {
        load(url, imageView, listener, null);
    }

    public void download(String url, ImageView imageView, ImageDownloadFinishListener listener) {
        load(url, imageView, null, listener);
    }

    protected void load(final String url, final ImageView imageView,
            final OnSetBitmapListener setter, final ImageDownloadFinishListener finish) {
        if (url == null || url.length() == 0 || imageView == null) {
            return;
        }
        // Recorded before the cache check, so an older download still running for this view is
        // dropped in show. For example, a view asked for A then B: when A arrives, wanted holds B,
        // and A is dropped.
        synchronized (wanted) {
            wanted.put(imageView, url);
        }
        // A hit is shown at once on the calling thread, with no pool task.
        Bitmap cached = fromMemory(url);
        if (cached != null) {
            show(url, imageView, cached, setter, finish);
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = downloadBitmap(url);
                // On a failed fetch nothing is posted: the view keeps what it had and the finish
                // listener is not called.
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            show(url, imageView, bitmap, setter, finish);
                        }
                    });
                }
            }
        });
    }

    private void show(String url, ImageView imageView, Bitmap bitmap,
            OnSetBitmapListener setter, ImageDownloadFinishListener finish) {
        synchronized (wanted) {
            // Drops the picture when the view now wants another address, or none.
            if (!url.equals(wanted.get(imageView))) {
                return;
            }
        }
        // A given setter replaces setImageBitmap entirely, so it must set the picture itself.
        if (setter != null) {
            setter.onSetBitmap(imageView, bitmap);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        // Called only after the picture has been set, on the UI thread.
        if (finish != null) {
            finish.onFinish();
        }
    }
}
