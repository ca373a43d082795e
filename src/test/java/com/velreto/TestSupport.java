/*
 * Helpers the Robolectric tests share. The StandIn rule gives each test its own StandInServer and
 * tears down what start launched; waitFor lets results from real background threads run by idling
 * the paused main looper until a condition holds; takePicture and Gallery answer the two avatar
 * sources with a picture file.
 */
package com.velreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.server.StandInServer;
import com.velreto.service.UserManager;
import com.velreto.view.R;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * What the tests share: the rule StandIn (the stand-in server and the activities a test started),
 * waiting for work on real background threads that posts back to the main looper, answering the
 * camera or the gallery with a picture, signing in, and the credit toasts shown.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the stand-in server for each test (its store as {@code store}), and pauses, stops and
     * destroys after it the activities the test started through {@link #start}.
     */
    public static class StandIn extends ExternalResource {
        /**
         * Public, so a test can read or change the server's data; set anew in before for each
         * test.
         */
        public JSONObject store;
        private StandInServer server;
        /**
         * Every controller start built, so after can tear each one down.
         */
        private final ArrayList<ActivityController<?>> started =
                new ArrayList<ActivityController<?>>();

        @Override
        protected void before() throws Exception {
            server = StandInServer.start();
            store = server.store;
        }

        @Override
        protected void after() {
            for (ActivityController<?> controller : started) {
                // setup left each one resumed, so pause, stop and destroy follow a real teardown,
                // in the order the activities started.
                controller.pause().stop().destroy();
            }
            // Stopped only after every activity is destroyed, so their teardown still finds it
            // running.
            server.stop();
        }

        /** Starts the activity and lets its first work run for 100 ms. */
        public <T extends Activity> T start(Class<T> type, Intent intent) {
            // setup runs the activity through create, start, postCreate, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            // Advances the paused main looper's clock by 100 ms, running every task due by then,
            // including ones posted with a shorter delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller.get();
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, since the awaited work runs on real threads outside the looper's
        // clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever is queued on the main looper now, including results background threads
            // posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is always checked at least once, after idling, before the deadline can
            // fail the wait.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Picks "相机" in the avatar source dialog that is showing, answers the camera request with a
     * picture written where it asked, and returns the file as the activity left it.
     */
    public static byte[] takePicture(Activity activity) throws Exception {
        // Item 0 of the latest dialog is taken as the camera; the cast fails if the latest dialog
        // is not an AlertDialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity)
                .getNextStartedActivityForResult();
        // The camera intent names its output as a file URI; that path is where the picture must be
        // written.
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath());
        FileOutputStream out = new FileOutputStream(file);
        // A blank 120 by 80 PNG is written to that file.
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivers RESULT_OK with no data intent to the activity's onActivityResult for that
        // request; the picture is only in the file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Read after the result was handled, so the bytes are whatever the activity left in the
        // file.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The gallery app's content provider, through which a picker answers: the picked picture's
     * row, with the columns asked for, or all of them when none are named.
     */
    public static class Gallery extends ContentProvider {
        /** The picture picked, as the gallery hands it back: its URI. */
        public static Uri pick(File picture) {
            // Static, because Robolectric creates the provider instance from the class alone; it
            // must be set before query runs.
            Gallery.picture = picture;
            Robolectric.setupContentProvider(Gallery.class, "com.velreto.test.gallery");
            // Always row 1; query ignores the URI and answers with the current picture.
            return Uri.parse("content://com.velreto.test.gallery/images/1");
        }

        private static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // With no projection the cursor gets all three columns.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[] { MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA });
            // RowBuilder.add by column name skips columns the cursor lacks, so one row fits any
            // projection of these three; other requested columns stay null.
            cursor.newRow().add(MediaStore.Images.Media._ID, 1)
                    .add(MediaStore.Images.Media.DISPLAY_NAME, picture.getName())
                    .add(MediaStore.Images.Media.DATA, picture.getPath());
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs the user in through UserManager (the server's current profile) and waits for it. */
    public static void signIn(String userName, String password) throws Exception {
        // An array, so the anonymous callback can set it while the local stays effectively final
        // for the lambda.
        final boolean[] done = new boolean[1];
        UserManager.sharedUserManager(RuntimeEnvironment.getApplication()).login(userName,
                password, new UserManager.UserManagerCallBack() {
                    public void onComplete(boolean isSuccess, String errMsg) {
                        // Set on failure too; the result is not checked.
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
    }

    /** The texts of the credit toasts (layout credit_toast) shown, a line each; null before one. */
    public static String creditToast() {
        String text = null;
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts without a view are skipped, as are views lacking TextViewInfo.
            View info = toast.getView() == null ? null
                    : toast.getView().findViewById(R.id.TextViewInfo);
            if (info != null) {
                // Joined in the order shown: credit toasts "a" then "b" give "a\nb".
                text = (text == null ? "" : text + "\n") + ((TextView) info).getText();
            }
        }
        return text;
    }
}
