/*
 * Checks that the notices and prompts delivered by CometService appear in their list screens
 * newest first, that opening one marks it read in the CometMessageDBUtil store, and that a
 * confirmed delete removes the pressed message even after a new row has arrived. setUp signs in
 * and runs the service once before each test, so every test starts with the rule's stored rows
 * already in the database. deleteWhileOneIsPushed then appends a row to the rule's store and runs
 * the service again while the confirm dialog is still open.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.hyhy.comet.message.prompt.PromptMessageBNS;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.velreto.TestSupport;
import com.velreto.comet.CometService;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The notices and prompts the push service brings, in NoticeListActivity and PromptListActivity. */
@RunWith(RobolectricTestRunner.class)
public class NoticeAndPromptListTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("海边的风", "sea123");
        Robolectric.buildService(CometService.class).create().startCommand(0, 1);
        // Waiting for the app's new-notice count to reach 3 ensures the first delivery has landed
        // before any screen is built; without it a list could open before its rows are in.
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice().getNewNotice() == 3);
    }

    /** Long-presses row 1; while the dialog asks, a new row of the store's key is pushed; yes. */
    private void deleteWhileOneIsPushed(ListView list, String key, JSONObject row)
            throws Exception {
        // Long-pressing position 1 opens the confirm dialog for that row, and the dialog stays
        // unanswered until after the push below.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The uid matches the signed-in user and the dateline is later than the stored rows, so
        // the new row sorts to the top and shifts every existing row down by one.
        server.store.getJSONArray(key).put(row.put("uid", "1001").put("dateline", 1796200000L)
                .put("isnew", 1));
        Robolectric.buildService(CometService.class).create().startCommand(0, 1);
        // 11 stored rows plus the pushed one.
        TestSupport.waitFor(() -> list.getCount() == 12);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main thread before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Back to 11: the pushed row stays and exactly one row goes.
        assertEquals(11, list.getCount());
    }

    @Test
    public void pushedNoticesAreListedNewestFirstAndOpenRead() throws Exception {
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class,
                new Intent().putExtra(NoticeListActivity.EXTRA_INT_UID, 1001)).setup().get();
        ListView list = (ListView) notices.findViewById(R.id.listView_contentList);
        assertEquals(11, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("您的帖子《莱山区新开的书店不错》已被推荐到首页",
                ((TextView) row.findViewById(R.id.textView_desc)).getText().toString());

        list.performItemClick(row, 0, 0);
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class,
                shadowOf(notices).getNextStartedActivity()).setup().get();
        LinearLayout shown = (LinearLayout) ((ScrollView) notice.findViewById(
                R.id.scrollView_content)).getChildAt(0);
        assertEquals("系统通知", ((TextView) shown.getChildAt(0)).getText().toString());
        assertTrue(CometMessageDBUtil.getInstance(app).getNoticeMessageList(app, 1001, -1).get(0)
                .getData().isRead());

        // The ids are read before the push, because positions change once the push arrives.
        int opened = ((NoticeMessageBNS) list.getItemAtPosition(0)).getData().getId();
        int pressed = ((NoticeMessageBNS) list.getItemAtPosition(1)).getData().getId();
        deleteWhileOneIsPushed(list, "notices",
                new JSONObject().put("author", "版主").put("note", "新版规"));
        // The opened notice, first before, is now second; it sat at the long-pressed position when
        // the delete was confirmed, yet it was not the one taken.
        assertEquals(opened, ((NoticeMessageBNS) list.getItemAtPosition(1)).getData().getId());
        for (NoticeMessageBNS left : CometMessageDBUtil.getInstance(app)
                .getNoticeMessageList(app, 1001, -1)) {
            assertNotEquals(pressed, left.getData().getId());
        }
    }

    @Test
    public void pushedPromptsOpenTheirThreadAndCanAllBeIgnored() throws Exception {
        PromptListActivity prompts = Robolectric.buildActivity(PromptListActivity.class,
                new Intent().putExtra(PromptListActivity.EXTRA_INT_UID, 1001)).setup().get();
        ListView list = (ListView) prompts.findViewById(R.id.listView_contentList);
        assertEquals(11, list.getCount());
        // No row view is passed; the result is checked only through the started intent.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(prompts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("12", opened.getData().getQueryParameter("tid"));
        CometMessageDBUtil db = CometMessageDBUtil.getInstance(app);
        List<PromptMessageBNS> stored = db.getPromptMessageList(app, 1001, -1);
        assertTrue(stored.get(0).getData().isRead());
        // Only the opened prompt is marked read; the second stays unread until ignore-all.
        assertFalse(stored.get(1).getData().isRead());

        prompts.findViewById(R.id.button_ignoreAll).performClick();
        for (PromptMessageBNS prompt : db.getPromptMessageList(app, 1001, -1)) {
            assertTrue(prompt.getData().isRead());
        }

        int first = ((PromptMessageBNS) list.getItemAtPosition(0)).getData().getId();
        int pressed = ((PromptMessageBNS) list.getItemAtPosition(1)).getData().getId();
        deleteWhileOneIsPushed(list, "prompts", new JSONObject().put("tid", 1).put("page", 1)
                .put("authorid", "1002").put("author", "老城南").put("title", "回复了您的帖子")
                .put("subject", "周末去养马岛看日出，攻略在这里"));
        // As with notices, the row that was first is now second and survives, while the pressed
        // prompt is gone from the store.
        assertEquals(first, ((PromptMessageBNS) list.getItemAtPosition(1)).getData().getId());
        for (PromptMessageBNS left : db.getPromptMessageList(app, 1001, -1)) {
            assertNotEquals(pressed, left.getData().getId());
        }
    }
}
