/*
 * Builds the per-screen tools in onCreate, after BaseActivity's: the shared DB service, the two
 * image loaders and a progress dialog owned by this activity. Subclasses must call super.onCreate
 * before touching any of these fields, because all of them are null until then. onDestroy closes a
 * dialog that is still showing, and onclickBack finishes the screen.
 */
package com.velreto.view.base;

import android.os.Bundle;
import android.view.View;

import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.DBService;
import com.velreto.widget.ProgressIndicator;

/**
 * Base of most screens: hands its subclasses the DB service, the image loaders and a busy
 * dialog, all ready once onCreate has run.
 */
public class NightModeActivity extends BaseActivity {
    protected DBService mDBService;
    protected ProgressIndicator mProgressDialog;
    protected ImageDownloader imageDownloader;
    protected ImageDownloadLocation imageDownloadLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DB service and the loaders come from static accessors given this context, so they
        // are not created per screen here.
        mDBService = DBService.getSharedDBService(this);
        // Created fresh for each screen and bound to this activity's window.
        mProgressDialog = new ProgressIndicator(this);
        imageDownloader = ImageDownloader.getInstance(this);
        imageDownloadLocation = ImageDownloadLocation.getInstance(this);
    }

    /**
     * Screens call this (even before onCreate) to turn off swipe-back. This build has no
     * swipe-back gesture, so there is nothing to turn off.
     */
    protected void disableSlideBack() {
    }

    /**
     * A busy dialog still showing goes with the screen, so a task that answers later does not
     * dismiss it from a window that is gone.
     */
    @Override
    protected void onDestroy() {
        // The guard skips a dialog that was never shown or is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The title bar's back button. */
    public void onclickBack(View view) {
        // Public, taking a View and returning void, which is the shape a layout's android:onClick
        // needs.
        finish();
    }
}
