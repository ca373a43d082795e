/*
 * Small storage helpers: one reports whether external storage is mounted, and the other copies a
 * file byte for byte after creating any missing folders of the target.
 */
package com.velreto.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the phone's storage.
 */
public class FileUtil {

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount counts as not writeable.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Copies a file, making the target's folder when it is missing. */
    public static void copyFile(String src, String dst) throws IOException {
        // A bare file name has no parent, so no folder is made; if the folder can't be made,
        // opening the output below throws instead.
        File parent = new File(dst).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        // The nested finally blocks close the output before the input, and they still close the
        // input when opening the output throws.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
