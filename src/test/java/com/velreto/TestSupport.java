package com.velreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.service.UserManager;
import com.velreto.view.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Waits for work that runs on real background threads (HTTP to the stand-in server) and then
 * posts back to the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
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
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity)
                .getNextStartedActivityForResult();
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return Files.readAllBytes(file.toPath());
    }

    /** Signs the user in through UserManager (the server's current profile) and waits for it. */
    public static void signIn(String userName, String password) throws Exception {
        final boolean[] done = new boolean[1];
        UserManager.sharedUserManager(RuntimeEnvironment.getApplication()).login(userName,
                password, new UserManager.UserManagerCallBack() {
                    public void onComplete(boolean isSuccess, String errMsg) {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
    }

    /** The text of the credit toast (layout credit_toast) shown last; null before one shows. */
    public static String creditToast() {
        String text = null;
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View info = toast.getView() == null ? null
                    : toast.getView().findViewById(R.id.TextViewInfo);
            if (info != null) {
                text = ((TextView) info).getText().toString();
            }
        }
        return text;
    }
}
