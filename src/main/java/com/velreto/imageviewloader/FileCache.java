/*
 * Maps picture addresses to files in one cache folder, one file per address, with names built from
 * the address.
 */
package com.velreto.imageviewloader;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded pictures are kept on disk: one file per address.
 */
public class FileCache {
    private final File dir;

    public FileCache(Context context) {
        this(new File(context.getCacheDir(), "images"));
    }

    protected FileCache(File dir) {
        this.dir = dir;
        // Creates the folder and any missing parents; the result is not checked, and an existing
        // folder is fine.
        dir.mkdirs();
    }

    /** The file that holds (or will hold) the picture at this address. */
    public File getFromFileCache(String url) {
        // The name is the address's hashCode in hex plus "_" plus its length; toHexString prints
        // negative hashes without a minus sign. For example, "abc" has hash 96354, so its file is
        // "17862_3".
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }
}
