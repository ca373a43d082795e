/*
 * Bitmap helpers. One downloads a picture through NetUtil.getBytes and another resolves a file or
 * content Uri to a path through the media store. Decoding shrinks a picture to fit a box, first by
 * power-of-two sampling and then by exact scaling, and can add a JPEG recompression on top.
 * Rounding draws the bitmap through a rounded-rectangle mask with a SRC_IN Porter-Duff mode.
 */
package com.velreto.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Picture helpers: download, scale, compress, round corners.
 */
public class ImageUtil {

    /** Downloads a picture (blocking); null when it can't be had. */
    public static Drawable getDrawableFromUrl(String url) {
        byte[] data = NetUtil.getBytes(url);
        // Both a failed download and bytes that don't decode as a picture end as null.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    /** The file behind a gallery or file Uri. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null) {
            // Without a cursor, the Uri's own path is returned as it is.
            return uri.getPath();
        }
        try {
            // An empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The picture in the file, scaled down to fit w x h; throws when it can't be read. */
    public static Bitmap zoomBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the picture's size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("no picture in " + path);
        }
        int sample = 1;
        // The sample doubles while the halved size still covers the box: a 4000x3000 picture for
        // 800x600 goes to 2, then 4 (1000x750), and stops there because 4000/8 = 500 is less than
        // 800.
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The exact factor is taken for the tighter side and capped at 1, so nothing is enlarged;
        // 1000x750 into 800x600 gives 0.8 and so 800x600.
        float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(),
                (float) h / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        // Math.max keeps each side at least one pixel wide for very thin pictures.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    /** zoomBitmap, then a JPEG round trip at the given quality. */
    public static Bitmap zoomCompressBitmap(String path, int w, int h, int quality) {
        Bitmap bitmap = zoomBitmap(path, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is JPEG's 0 to 100 setting, and the decoded copy carries the compression loss.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** A copy of the bitmap with rounded corners of the given radius in pixels. */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // The canvas is cleared to transparent and the rounded shape is drawn; SRC_IN then keeps
        // the bitmap's pixels only inside that shape, so the corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
