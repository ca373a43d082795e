/*
 * Drives the profile editor end to end: from the me tab it opens EditMyInfoActivity, edits the
 * signature in EditUserSignActivity, takes a new avatar picture, submits, and then reopens the me
 * tab to check that the server sends back the new values. Robolectric only records activity
 * starts, so each screen is built by hand from its recorded intent. Each result is handed back
 * with receiveResult, in the order the user would see them.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.view.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditMyInfoActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the me tab shows the profile entry rather than the login
        // prompt.
        TestSupport.signIn("老城南", "south456");
    }

    /** The me tab's avatar, once it shows: Robolectric's account of what the bitmap was made of. */
    private static String shownAvatar(MyInfoActivity me) throws Exception {
        ImageView view = (ImageView) me.findViewById(R.id.imageView_avatar);
        // The drawable stays null until the picture loader sets it, and getBitmap on null would
        // throw, so this polls first.
        TestSupport.waitFor(() -> view.getDrawable() != null);
        // The shadow bitmap's description records what the bitmap was decoded from, which lets the
        // final check match the byte count of the picture taken.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
    }

    @Test
    public void theNewAvatarAndSignatureComeBackFromTheServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyInfoActivity me = MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"));
        shownAvatar(me); // the old one, which the picture loader keeps
        me.findViewById(R.id.frameLayout_userInfo).performClick();
        // The click only recorded the start on the application, so the editor is built from that
        // intent.
        final EditMyInfoActivity activity = Robolectric.buildActivity(EditMyInfoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup()
                .get();
        activity.findViewById(R.id.linearLayout_sign).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity)
                .getNextStartedActivityForResult();
        EditUserSignActivity sign = Robolectric.buildActivity(EditUserSignActivity.class,
                started.intent).setup().get();
        EditText text = (EditText) sign.findViewById(R.id.editText_sign);
        // new char[51] holds 51 NUL characters, and replace turns them into 51 copies of one
        // character. That is one over the 50-character limit the toast names, so submit must
        // refuse and the editor must stay open.
        text.setText(new String(new char[51]).replace('\0', '长'));
        sign.findViewById(R.id.submit).performClick();
        assertEquals("输入的信息不能超过50字", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
        // The spaces around the text must be gone by the time the me tab shows it, as the last
        // assertion expects.
        text.setText(" 爱吃煎饼 ");
        sign.findViewById(R.id.submit).performClick();
        // Delivers the editor's result intent to EditMyInfoActivity as RESULT_OK, as the system
        // would after the editor finished.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                shadowOf(sign).getResultIntent());

        activity.findViewById(R.id.linearLayout_uploadAvatar).performClick();
        // Returns the bytes of the picture it supplied, and its length is matched against the
        // avatar later.
        byte[] avatar = TestSupport.takePicture(activity);
        // the signature editor opened again and left with Back keeps the new avatar
        activity.findViewById(R.id.linearLayout_sign).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        sign = Robolectric.buildActivity(EditUserSignActivity.class, started.intent).setup().get();
        sign.onBackPressed();
        // Passes on whatever result code Back left, so the editor's handling of a cancelled edit
        // is what gets tested.
        shadowOf(activity).receiveResult(started.intent, shadowOf(sign).getResultCode(),
                shadowOf(sign).getResultIntent());
        activity.findViewById(R.id.submit).performClick();
        // Submitting is asynchronous, so this waits until the editor finishes itself.
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("修改成功"));
        TestSupport.waitFor(() -> TestSupport.creditToast() != null);
        // The award for setting the avatar, 5 coins and 1 growth, arrives as a separate toast
        // after the success toast.
        assertEquals("设置头像成功  金币增加   +5  成长增加   +1",
                TestSupport.creditToast());

        // the me tab again: the new avatar, signature and coins, from the server
        me = MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"));
        assertTrue(shownAvatar(me).contains("Bitmap for " + avatar.length + " bytes"));
        TextView gold = (TextView) me.findViewById(R.id.textView_gold);
        // The coin count loads asynchronously, so this polls until the label reads 25.
        TestSupport.waitFor(() -> "25".equals(gold.getText().toString()));
        assertEquals("爱吃煎饼", ((TextView) me.findViewById(R.id.textView_sign)).getText().toString());
    }
}
