/*
 * Tests the me tab of MainTabActivity. Logged out, each member entry asks for login. Logged in, it
 * shows the profile and red dots from the push service, and the tests also cover invite sharing,
 * the screens each entry opens, the daily sign-up mask and logout. meTab is shared with the other
 * screen tests. Tab screens start theirs through the main screen, so started reads the
 * application's record of starts after idling the main looper.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.TencentWeiboService;
import com.velreto.TestSupport;
import com.velreto.comet.CometService;
import com.velreto.service.UserManager;
import com.velreto.view.CaptureActivity;
import com.velreto.view.LoginActivity;
import com.velreto.view.MainTabActivity;
import com.velreto.view.ModifyUserActivty;
import com.velreto.view.R;
import com.velreto.view.TuiguangActivity;
import com.velreto.view.base.ZstjApp;
import com.velreto.view.shop.ShopCollectionFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
    private final ZstjApp app = (ZstjApp) RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** The main screen started with the intent, on the "me" tab, and the tab's screen. */
    public static MyInfoActivity meTab(Intent intent) {
        // The "selectTab" extra "4" selects the user tab, and the assertion makes sure it did.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, intent).setup()
                .get();
        assertEquals(MainTabActivity.TAB_USER, main.getTabHost().getCurrentTabTag());
        // Tab contents are hosted by the LocalActivityManager, so its current activity is the me
        // tab's screen.
        return (MyInfoActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** The screen the app started last (a tab's screens start theirs through the main one). */
    private Intent started() {
        // The start may be posted to the main looper, so that work runs before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next service the app started, the push service (Robolectric does not run it). */
    private Intent pushStarted() {
        // Each call consumes one recorded service start, so calls must follow the order in which
        // the app started them.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(CometService.class.getName(), push.getComponent().getClassName());
        return push;
    }

    private static boolean shown(MyInfoActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedOutTheTabShowsTheLoginAndEachMemberEntryAsksForIt() {
        MyInfoActivity activity = meTab(new Intent().putExtra("selectTab", "4"));
        assertTrue(shown(activity, R.id.linearLayout_pleaseLogin));
        assertFalse(shown(activity, R.id.frameLayout_userInfo));
        assertFalse(shown(activity, R.id.linearLayout_logout));
        assertFalse(shown(activity, R.id.title_right_btn_signup));
        int[] entries = { R.id.linearLayout_mingxi, R.id.linearLayout_favorite,
                R.id.linearLayout_favorite_shop, R.id.linearLayout_privateMessage,
                R.id.linearLayout_prompt, R.id.linearLayout_notice, R.id.linearLayout_invite,
                R.id.linearLayout_conversation };
        for (int entry : entries) {
            activity.findViewById(entry).performClick();
            // Each click shows a new dialog, so the latest one belongs to this entry.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("请先登录", shadowOf(dialog).getTitle().toString());
            // Nothing starts before the user agrees. Each iteration consumes the LoginActivity
            // start, so this check holds again on the next entry.
            assertNull(started());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void loggedInTheTabShowsTheProfileAndRedDotsForUnreadCounts() throws Exception {
        MyInfoActivity activity = meTab(new Intent().putExtra("selectTab", "4"));
        // The push service starts even when logged out. Consuming that start here leaves the one
        // after login for the later call.
        pushStarted();
        ((ViewGroup) activity.findViewById(R.id.linearLayout1)).getChildAt(1).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started()).setup()
                .get();
        ((EditText) login.findViewById(R.id.editText_userName)).setText("海边的风");
        ((EditText) login.findViewById(R.id.editText_pwd)).setText("sea123");
        login.findViewById(R.id.submitbutton).performClick();
        TestSupport.waitFor(login::isFinishing);
        // Login starts the push service again, and its intent is kept to run the service by hand.
        Intent push = pushStarted();
        final MyInfoActivity me = meTab(new Intent().putExtra("selectTab", "4"));
        assertFalse(shown(me, R.id.linearLayout_pleaseLogin));
        assertTrue(shown(me, R.id.linearLayout_logout));
        assertEquals("海边的风", text(me, R.id.textView_userName));
        assertEquals("120", text(me, R.id.textView_gold));
        assertEquals("看海去", text(me, R.id.textView_sign));
        // Only the part before the slash is checked.
        assertTrue(text(me, R.id.textView_exp).startsWith("35/"));
        TestSupport.waitFor(() -> ((ImageView) me.findViewById(R.id.imageView_avatar))
                .getDrawable() != null);
        // No dot shows before the push service has fetched the counts.
        assertFalse(shown(me, R.id.imageView_pmRedPoint));
        // 2 unread private messages and 3 unread prompts wait on the server
        Robolectric.buildService(CometService.class, push).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shown(me, R.id.imageView_pmRedPoint)
                && shown(me, R.id.imageView_promptRedPoint));
    }

    @Test
    public void theInviteEntrySharesTheInviteIdToWeChatAndTencentWeibo() throws Exception {
        TestSupport.signIn("海边的风", "sea123");
        meTab(new Intent().putExtra("selectTab", "4")).findViewById(R.id.linearLayout_invite)
                .performClick();
        TuiguangActivity activity = Robolectric.buildActivity(TuiguangActivity.class, started())
                .setup().get();
        assertEquals("邀请好友", text(activity, R.id.tvItemTitle));
        assertEquals("1001", text(activity, R.id.tuiguang_id));

        activity.findViewById(R.id.invite_wechat).performClick();
        TestSupport.waitFor(() -> "发表微信成功".equals(ShadowToast.getTextOfLatestToast()));
        // WXAPIFactory.sent collects the requests sent, and the last one is this share.
        SendMessageToWX.Req chat = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        // WXSceneSession sends the share to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertTrue(chat.message.description.contains("邀请ID号：1001"));

        activity.findViewById(R.id.invite_qq_weibo).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // TencentWeiboService.posts collects the posted texts, and the last one must carry the
        // invite ID.
        assertTrue(TencentWeiboService.posts.get(TencentWeiboService.posts.size() - 1)
                .contains("邀请ID号：1001"));
    }

    @Test
    public void loggedInEachEntryOpensItsScreen() throws Exception {
        TestSupport.signIn("老城南", "south456");
        MyInfoActivity activity = meTab(new Intent().putExtra("selectTab", "4"));
        // the profile, 设置 and 我的收藏 are opened from here in the tests of their screens
        Object[][] entries = { { R.id.linearLayout_privateMessage, MyInboxActivity.class },
                { R.id.linearLayout_prompt, PromptListActivity.class },
                { R.id.linearLayout_notice, NoticeListActivity.class },
                { R.id.linearLayout_posts, UserForumInfoActivity.class },
                { R.id.linearLayout_favorite_shop, ShopCollectionFragmentActivity.class },
                { R.id.linearLayout_modifyuser, ModifyUserActivty.class },
                { R.id.linearLayout_qrcode, CaptureActivity.class } };
        for (Object[] entry : entries) {
            activity.findViewById((Integer) entry[0]).performClick();
            Intent intent = started();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            // The extras differ in type: prompts and notices pass uid as an int, posts pass it as
            // a string, and the inbox opens at index 2.
            switch ((Integer) entry[0]) {
            case R.id.linearLayout_privateMessage:
                assertEquals(2, intent.getIntExtra("currentIndex", 0));
                break;
            case R.id.linearLayout_prompt:
            case R.id.linearLayout_notice:
                assertEquals(1002, intent.getIntExtra("uid", 0));
                break;
            case R.id.linearLayout_posts:
                assertEquals("1002", intent.getStringExtra("uid"));
                break;
            // The other entries are checked for their target class only.
            default:
            }
        }
        activity.findViewById(R.id.linearLayout_feedback).performClick();
        // The feedback entry shows a toast instead of opening a screen.
        assertEquals("意见反馈服务不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSignupMaskSignsUpForTheAward() throws Exception {
        TestSupport.signIn("老城南", "south456");
        MyInfoActivity activity = meTab(new Intent().putExtra("selectTab", "4"));
        activity.findViewById(R.id.title_right_btn_signup).performClick();
        assertTrue(shown(activity, R.id.mask) && shown(activity, R.id.mask_signup));
        activity.findViewById(R.id.btn_signup).performClick();
        // The mask hides as soon as the button is tapped, before the server answers.
        assertFalse(shown(activity, R.id.mask));
        // The award toast comes asynchronously after the sign-up request.
        TestSupport.waitFor(() -> TestSupport.creditToast() != null);
        assertTrue(TestSupport.creditToast().startsWith("每日签到成功"));
    }

    @Test
    public void logoutReturnsToTheTabLoggedOut() throws Exception {
        TestSupport.signIn("老城南", "south456");
        MyInfoActivity activity = meTab(new Intent().putExtra("selectTab", "4"));
        activity.findViewById(R.id.linearLayout_logout).performClick();
        // The logout click clears the uid at once.
        assertNull(UserManager.sharedUserManager(app).getUid());
        // Logout starts a new main screen, and built from that intent it must land on the me tab
        // again.
        activity = meTab(started());
        assertTrue(shown(activity, R.id.linearLayout_pleaseLogin));
        assertFalse(shown(activity, R.id.frameLayout_userInfo));
    }
}
