/*
 * Places the same one-file-per-address cache in the "velreto_cache" folder of shared external
 * storage instead of the app's private cache folder.
 */
package com.velreto.imageviewloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The picture cache on shared storage, for files that are handed to other apps (shares).
 */
public class FileCacheTemp extends FileCache {

    public FileCacheTemp(Context context) {
        super(new File(Environment.getExternalStorageDirectory(), "velreto_cache"));
    }
}
