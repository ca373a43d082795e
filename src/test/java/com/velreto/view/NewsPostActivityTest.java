/*
 * Covers posting news from the local news list. The post button's dialog either opens the post
 * form anonymously or sends the reader to sign in first. A submitted form finishes with RESULT_OK
 * and lands in the server rule's submissions array. startedPost turns the list's next started
 * intent into a live NewsPostActivity, submission reads that array back, and text reads a TextView
 * such as the form's author line.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velreto.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsPostActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Test
    public void anonymousNewsNeedsATextAndGoesInWithoutAUser() throws Exception {
        Activity list = SimpleTitleListActivityTest.open(
                SimpleTitleListActivityTest.channelIntent("本地新闻")).get();
        list.findViewById(R.id.title_right_btn_post_news).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 匿名投稿
        // Idling runs the dialog's queued click handling, so the post form's intent has been
        // started before startedPost reads it.
        shadowOf(Looper.getMainLooper()).idle();
        NewsPostActivity post = startedPost(list);
        assertEquals("匿名投稿", text(post, R.id.news_post_author));

        ((EditText) post.findViewById(R.id.news_post_title)).setText("路灯不亮了");
        post.findViewById(R.id.news_post_submit).performClick();
        // A title alone is refused with a toast and the form stays open.
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.news_post_content)).setText("南大街路口的路灯坏了三天");
        post.findViewById(R.id.news_post_submit).performClick();
        TestSupport.waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        JSONObject sent = submission(0);
        assertEquals("773", sent.getString("typeid"));
        assertEquals("南大街路口的路灯坏了三天", sent.getString("content"));
        // An anonymous post sends an empty uid.
        assertEquals("", sent.getString("uid"));
    }

    @Test
    public void signingInFromTheSubmitDialogGoesOnToSendNewsUnderTheirName() throws Exception {
        Activity list = SimpleTitleListActivityTest.open(
                SimpleTitleListActivityTest.channelIntent("本地新闻")).get();
        list.findViewById(R.id.title_right_btn_post_news).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 登录
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Signing in before the result is delivered means the list sees a logged-in user when it
        // handles RESULT_OK.
        TestSupport.signIn("海边的风", "sea123");
        // Delivering the login result is enough for the list to start the post form itself, with
        // no second tap.
        shadowOf(list).receiveResult(login, Activity.RESULT_OK, null);
        NewsPostActivity post = startedPost(list);
        assertEquals("投稿人：海边的风", text(post, R.id.news_post_author));
        ((EditText) post.findViewById(R.id.news_post_title)).setText("海边新开了书店");
        ((EditText) post.findViewById(R.id.news_post_content)).setText("就在滨海路上");
        post.findViewById(R.id.news_post_submit).performClick();
        TestSupport.waitFor(post::isFinishing);
        JSONObject sent = submission(0);
        // 1001 is the uid the server holds for the signed-in user.
        assertEquals("1001", sent.getString("uid"));
        assertEquals("海边的风", sent.getString("uname"));
        assertEquals("海边新开了书店", sent.getString("title"));
    }

    /**
     * Takes the next started intent off the shadow's queue and fails if it is anything other than
     * the post form.
     */
    private NewsPostActivity startedPost(Activity list) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsPostActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewsPostActivity.class, intent).setup().get();
    }

    private JSONObject submission(int index) throws Exception {
        JSONArray all = server.store.getJSONArray("submissions");
        // Checked first so a missing submission fails as an assertion rather than a JSONException.
        assertTrue(all.length() > index);
        return all.getJSONObject(index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
