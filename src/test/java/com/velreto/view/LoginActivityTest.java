/*
 * Drives LoginActivity and RegisterActivity against the server the StandIn rule starts. fill and
 * register type into the fields and press submit without waiting, so refusals made before any
 * request are asserted at once, while answers from the server need waitFor. The tests follow where
 * a sign-in leads: extras handed back or forwarded, the uid UserManager keeps, and the avatar
 * taken by camera or gallery and uploaded at registration.
 */
package com.velreto.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.velreto.TestSupport;
import com.velreto.service.UserManager;
import com.velreto.util.HttpQuery;
import com.velreto.util.NetUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /**
     * Builds a new resumed LoginActivity on each call.
     */
    private LoginActivity fill(Intent intent, String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_userName)).setText(name);
        ((EditText) activity.findViewById(R.id.editText_pwd)).setText(password);
        activity.findViewById(R.id.submitbutton).performClick();
        return activity;
    }

    @Test
    public void signsInAndHandsTheCallersExtrasBack() throws Exception {
        final LoginActivity activity = fill(new Intent().putExtra("type", "WebBrowser_js_Load")
                .putExtra("jsmethod", "reload"), "海边的风", "sea123");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The caller's jsmethod extra comes back unchanged in the result intent.
        assertEquals("reload", shadowOf(activity).getResultIntent().getStringExtra("jsmethod"));
        // 1001 is the uid the server's data gives this account.
        assertEquals("1001", UserManager.sharedUserManager(activity).getUid());
        // logout clears the shared uid.
        UserManager.sharedUserManager(activity).logout();
        assertNull(UserManager.sharedUserManager(activity).getUid());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        // The empty password is caught before any request, so its toast is already showing after
        // the click.
        LoginActivity activity = fill(new Intent(), "海边的风", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        activity = fill(new Intent(), "海边的风", "wrong");
        // A wrong password is only known from the server's answer, which arrives later.
        TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(UserManager.sharedUserManager(activity).getUid() == null);
    }

    /**
     * Fills all three fields and presses submit; refusals made before a request show their toast
     * at once.
     */
    private static void register(RegisterActivity activity, String name, String password,
            String confirm) {
        ((EditText) activity.findViewById(R.id.editText_userName)).setText(name);
        ((EditText) activity.findViewById(R.id.editText_pwd)).setText(password);
        ((EditText) activity.findViewById(R.id.editText_confirmPwd)).setText(confirm);
        activity.findViewById(R.id.submitbutton).performClick();
    }

    @Test
    public void registersANewUserWithAnAvatarThenSignsInWithIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("type", "WalletListActivity")).setup().get();
        // The register button starts RegisterActivity for a result; the request is kept so its
        // answer can be fed back to login later.
        login.findViewById(R.id.registerbutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built from the very intent login sent, so its extras come along.
        final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                started.intent).setup().get();
        activity.findViewById(R.id.imageView_faceIcon).performClick();
        // The avatar's bytes as the activity left them after the camera answered.
        byte[] avatar = TestSupport.takePicture(activity);
        register(activity, "新来的", "pw1", "pw1");
        TestSupport.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After registering, the next screen is asked to open tab "4".
        assertEquals("4", next.getStringExtra("selectTab"));
        final String uid = UserManager.sharedUserManager(activity).getUid();
        // The avatar upload and the credit toast both wait on server answers.
        TestSupport.waitFor(() -> ShadowToast.showedToast("头像上传成功！"));
        TestSupport.waitFor(() -> TestSupport.creditToast() != null);
        // The server keeps the uploaded avatar byte for byte.
        assertArrayEquals(avatar, NetUtil.getBytes(HttpQuery.getUserHead(uid)));
        assertEquals("注册成功  金币增加   +20  成长增加   +5", TestSupport.creditToast());

        // After the registration signed the user in, even a RESULT_CANCELED answer makes login
        // finish with RESULT_OK.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        UserManager.sharedUserManager(activity).logout();
        // Signing in again with the new name and password gives back the uid the registration
        // made.
        final LoginActivity again = fill(new Intent(), "新来的", "pw1");
        TestSupport.waitFor(again::isFinishing);
        assertEquals(uid, UserManager.sharedUserManager(activity).getUid());
    }

    @Test
    public void theAvatarComesFromTheGalleryWhenThePickedFileIsAPicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With invalid data disallowed, decoding bytes that are no picture gives null instead of a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone: no picture, no bitmap
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.registerbutton).performClick();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        ImageView face = (ImageView) activity.findViewById(R.id.imageView_faceIcon);
        File picture = new File(activity.getCacheDir(), "beach.png");
        // Text bytes under a .png name: the name alone must not make it an avatar.
        Files.write(picture.toPath(), "no picture".getBytes());
        pickFromGallery(activity, picture);
        // No drawable is set, and the face notice stays visible.
        assertNull(face.getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_faceNotfiy).getVisibility());

        FileOutputStream out = new FileOutputStream(picture);
        // The same file rewritten as a real 600 by 400 PNG.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pickFromGallery(activity, picture);
        // Width 600 shows the picked picture is used at its own size.
        assertEquals(600, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.textView_faceNotfiy).getVisibility());
    }

    /** Picks "相册" in the avatar source dialog and answers with the picture from the gallery. */
    private static void pickFromGallery(RegisterActivity activity, File picture) {
        activity.findViewById(R.id.imageView_faceIcon).performClick();
        // Item 1 of the source dialog is the gallery, item 0 the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity asks for content rather than naming an app, so any picker could answer.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The answer carries a content URI served by TestSupport.Gallery, through which the
        // activity finds the file.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(TestSupport.Gallery.pick(picture)));
    }

    @Test
    public void registrationRefusesAnEmptyOrMismatchedFieldOrANameOver15() {
        // Every refusal here happens before a request, so each toast is there right after the
        // click.
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        register(activity, "", "pw1", "pw1");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        // An empty confirmation field alone is refused too.
        register(activity, "新来的", "pw1", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // Three characters five times is 15, plus "!" makes 16, one over the limit.
        register(activity, "新来的".repeat(5) + "!", "pw1", "pw1");
        assertEquals("用户名长度为2--15位", ShadowToast.getTextOfLatestToast());
        // Exactly 15 characters passes the length check, so the mismatch is what gets refused.
        register(activity, "新来的".repeat(5), "pw1", "pw2");
        assertEquals("请核对密码，2次密码不相同", ShadowToast.getTextOfLatestToast());
        // No refusal closes the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewThreadAskedForBeforeSigningInFollows() throws Exception {
        // A new-thread request made while signed out carries the forum's fid and fname.
        final LoginActivity activity = fill(new Intent().putExtra("type", "newSubject")
                .putExtra("fid", "36").putExtra("fname", "城事杂谈"), "老城南", "south456");
        TestSupport.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After the sign-in the activity goes on to the post screen with the same forum extras.
        assertEquals("com.velreto.view.forum.BBSSendPostContentActivity",
                next.getComponent().getClassName());
        assertEquals("36", next.getStringExtra("fid"));
        assertEquals("城事杂谈", next.getStringExtra("fname"));
    }
}
