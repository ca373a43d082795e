/*
 * Reads an asset file into a byte buffer and returns it decoded as UTF-8, through one shared
 * instance.
 */
package com.velreto.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the HTML templates shipped as assets.
 */
public class DataFormatUtil {
    private static final DataFormatUtil INSTANCE = new DataFormatUtil();

    public static DataFormatUtil getInstance() {
        return INSTANCE;
    }

    /** The whole asset as UTF-8 text, or null when it can't be read. */
    public String getFromAssets(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the asset, which ends the loop; 4096 is only the chunk
            // size, not a limit.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset and a read error both give null.
            return null;
        }
    }
}
