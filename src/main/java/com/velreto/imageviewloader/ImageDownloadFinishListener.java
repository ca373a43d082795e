/*
 * Called by the loader on the UI thread, once the picture is in its view.
 */
package com.velreto.imageviewloader;

/**
 * Told when a downloaded picture has been set into its view.
 */
public interface ImageDownloadFinishListener {
    void onFinish();
}
