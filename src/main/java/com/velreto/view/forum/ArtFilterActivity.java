/*
 * Loads the picture at the "filepath" extra into memory through ImageUtil.zoomBitmap. It keeps
 * that loaded bitmap fixed as original. Each filter button redraws original into a new bitmap,
 * filtered, through a color matrix, so filters replace each other instead of stacking. OK saves
 * filtered as a JPEG over the same path. A load failure closes the screen, and a save failure
 * keeps it open with a toast.
 */
package com.velreto.view.forum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.velreto.util.ImageUtil;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The filter step between taking or picking a picture and attaching it: shows the picture of the
 * "filepath" extra, applies the chosen filter, and on OK writes the result back over that file and
 * returns RESULT_OK.
 */
public class ArtFilterActivity extends NightModeActivity {
    private String filePath;
    private Bitmap original;
    private Bitmap filtered;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.art_filter);
        filePath = getIntent().getStringExtra("filepath");
        imageView = (ImageView) findViewById(R.id.art_filter_image);
        try {
            // Only a RuntimeException is caught here. It closes the screen before original or
            // filtered is set.
            original = ImageUtil.zoomBitmap(filePath, 800, 800);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.art_filter_unreadable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Until a filter is chosen, OK writes the loaded picture itself.
        filtered = original;
        imageView.setImageBitmap(filtered);
    }

    /** The filter buttons: the original, black and white, or old photo (sepia). */
    public void onClickFilter(View view) {
        // Starts as the identity, so any button other than gray and old draws the picture
        // unchanged.
        ColorMatrix matrix = new ColorMatrix();
        if (view.getId() == R.id.art_filter_gray) {
            matrix.setSaturation(0);
        } else if (view.getId() == R.id.art_filter_old) {
            matrix.setSaturation(0);
            ColorMatrix tint = new ColorMatrix();
            // Scales red by 1, green by 0.9, blue by 0.7 and leaves alpha at 1. postConcat applies
            // this after the graying. For example, a pixel grayed to 200 becomes (200, 180, 140).
            tint.setScale(1f, 0.9f, 0.7f, 1f);
            matrix.postConcat(tint);
        }
        // A new bitmap every time, always drawn from original.
        filtered = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(filtered).drawBitmap(original, 0, 0, paint);
        imageView.setImageBitmap(filtered);
    }

    /** Keeps the filtered picture in the file and hands it back. */
    public void onClickOk(View view) {
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // JPEG at quality 100 replaces the file's content. JPEG keeps no alpha channel.
            filtered.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Toast.makeText(this, R.string.art_filter_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after a successful write, so the caller can reread the file once it sees
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
