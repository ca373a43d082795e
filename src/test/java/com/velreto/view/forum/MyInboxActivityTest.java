/*
 * Tests the inbox's three tabs, notices, private messages and prompts. Each lists 10 rows per page
 * followed by a footer row, opens an item, and keeps the unread counts held in ZstjApp's
 * NewNoticeDto, which the red marks follow. open always enters through the me tab, counts runs the
 * push service by hand to fetch the counts, and pageThrough loads the second page. The controller
 * from the latest open lets a test drive the inbox's lifecycle.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.comet.CometService;
import com.velreto.dto.NewNoticeDto;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyInboxActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    private Application app;
    /**
     * Replaced on every open, so lifecycle calls always act on the most recently opened inbox.
     */
    private ActivityController<MyInboxActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("海边的风", "sea123");
    }

    /** The inbox as the me tab's 私信 opens it, on the tab of the button. */
    private MyInboxActivity open(int tab) {
        MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"))
                .findViewById(R.id.linearLayout_privateMessage).performClick();
        // The me tab's click only recorded the start, so the inbox is built from that intent.
        controller = Robolectric.buildActivity(MyInboxActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        MyInboxActivity inbox = controller.get();
        inbox.findViewById(tab).performClick();
        // Runs what the tab switch posted to the main looper before the inbox is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return inbox;
    }

    /** Runs the push service, which the app starts, until the unread counts have come. */
    private NewNoticeDto counts() throws Exception {
        // Robolectric does not run services, so this creates the push service and gives it one
        // start command (flags 0, start id 1).
        Robolectric.buildService(CometService.class).create().startCommand(0, 1);
        // The counts have arrived once the prompt count reaches the 3 held on the server.
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice().getNewPrompt() == 3);
        return ((ZstjApp) app).getNewNotice();
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // Lets 100 ms of main-looper time pass, so that work posted by the scroll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Waits for the first page (10 rows and the footer), scrolls down for the rest, taps the
     * footer and goes back to the top.
     */
    private static void pageThrough(final ListView list, final int total) throws Exception {
        // The first page is complete at 10 rows plus the footer, which makes 11.
        TestSupport.waitFor(() -> list.getCount() == 11);
        scrollTo(list, 10);
        // With total 11, page 2 adds one row: 11 rows plus the footer makes 12.
        TestSupport.waitFor(() -> list.getCount() == total + 1);
        // The footer sits at position total, after rows 0 to total - 1. Tapping it must start no
        // screen, which the tests check afterwards.
        list.performItemClick(null, total, total);
        scrollTo(list, 0);
    }

    private static int visibility(MyInboxActivity inbox, int id) {
        return inbox.findViewById(id).getVisibility();
    }

    @Test
    public void theNoticesTabPagesAndOpensANoticeAndTheRedDotsFollowTheCounts() throws Exception {
        // Without "notices" in the store the first page request fails. The array is kept so it can
        // be put back.
        Object notices = server.store.remove("notices"); // the first page fails
        MyInboxActivity inbox = open(R.id.radioButton_notice);
        TestSupport.waitFor(() -> "你的网络好像不太给力".equals(ShadowToast.getTextOfLatestToast()));
        server.store.put("notices", notices);
        // Leaving the tab and coming back makes the inbox ask for page 1 again, now that the
        // notices are back.
        inbox.findViewById(R.id.radioButton_pm).performClick(); // and back: page 1 is asked again
        inbox.findViewById(R.id.radioButton_notice).performClick();
        // Before the counts arrive the prompt mark stays hidden.
        assertEquals(View.GONE, visibility(inbox, R.id.imageView_markPrompt));
        counts();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the counts have arrived and the looper has run, the three marks follow them.
        assertEquals(View.VISIBLE, visibility(inbox, R.id.imageView_markPrompt));
        assertEquals(View.VISIBLE, visibility(inbox, R.id.imageView_markPm));
        assertEquals(View.GONE, visibility(inbox, R.id.imageView_markNotice));

        ListView list = (ListView) inbox.findViewById(R.id.listView_noticeList);
        pageThrough(list, 11);
        // The eleventh notice, which came with page 2, is marked read on the server.
        assertEquals(0, server.store.getJSONArray("notices").getJSONObject(10).getInt("isnew"));
        assertNull(shadowOf(inbox).getNextStartedActivity());
        list.performItemClick(list.getChildAt(0), 0, 0);
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        LinearLayout shown = (LinearLayout) ((ScrollView) notice.findViewById(
                R.id.scrollView_content)).getChildAt(0);
        assertEquals("您的帖子《莱山区新开的书店不错》已被推荐到首页",
                ((TextView) shown.getChildAt(2)).getText().toString());

        // The user leaves while the next page is asked for, and it fails.
        final ListView again = (ListView) open(R.id.radioButton_notice)
                .findViewById(R.id.listView_noticeList);
        TestSupport.waitFor(() -> again.getCount() == 11);
        // The next page request will now fail.
        server.store.remove("notices");
        scrollTo(again, 10);
        // The inbox is destroyed while that request is still pending.
        controller.pause().stop().destroy();
        // the answer comes to the main looper after that, and is handled there
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Waits up to 500 × 20 ms = 10 s for the failed answer to be posted. The idle that
            // follows handles it after the inbox is gone, and the test passes if that throws
            // nothing.
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMessagesTabOpensAConversationCountingItReadAndListsThemAgainAfterAReply()
            throws Exception {
        JSONArray pms = server.store.getJSONArray("pms");
        // Ten read conversations, one per sender from 3001 to 3010, push the list past one page of
        // 10.
        for (int from = 3001; from <= 3010; from++) { // ten older conversations: two pages
            // pms.length() + 1 gives each added row the next pmid after those already stored.
            pms.put(new JSONObject().put("pmid", pms.length() + 1).put("msgfromid", "" + from)
                    .put("msgtoid", "1001").put("message", "你好")
                    .put("dateline", 1790000000 + from).put("isnew", 0));
        }
        MyInboxActivity inbox = open(R.id.radioButton_pm);
        // The server holds 2 unread private messages.
        assertEquals(2, counts().getNewPm());
        final ListView list = (ListView) inbox.findViewById(R.id.listView_pmList);
        pageThrough(list, 11);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening the first conversation counts it as read, lowering the count from 2 to 1.
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice().getNewPm() == 1);
        Intent thread = shadowOf(inbox).getNextStartedActivity();
        assertEquals("1002", thread.getStringExtra("touid"));
        assertEquals("老城南", thread.getStringExtra("username"));

        // The inbox is paused and stopped, as when the reply screen covers it.
        controller.pause().stop();
        SendInfoMessageActivity reply = Robolectric.buildActivity(SendInfoMessageActivity.class,
                thread).setup().get();
        ((EditText) reply.findViewById(R.id.editText_postcontent)).setText("好的");
        reply.findViewById(R.id.button_send).performClick();
        TestSupport.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        reply.finish();
        controller.restart().resume(); // back: page 1 anew, with its footer once
        TestSupport.waitFor(() -> list.getCount() == 11);
        scrollTo(list, 10);
        // 11 rows plus one footer: reloading page 1 after the reply does not add a second footer.
        TestSupport.waitFor(() -> list.getCount() == 12);
    }

    @Test
    public void thePromptsTabPagesAndOpensTheThreadCountingItRead() throws Exception {
        counts(); // before the prompts are listed, which reads them
        MyInboxActivity inbox = open(R.id.radioButton_prompt);
        ListView list = (ListView) inbox.findViewById(R.id.listView_promptList);
        pageThrough(list, 11);
        assertNull(shadowOf(inbox).getNextStartedActivity());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening the first prompt lowers the count from 3 to 2.
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice().getNewPrompt() == 2);
        Intent thread = shadowOf(inbox).getNextStartedActivity();
        assertEquals("12", thread.getStringExtra("tid"));
        // The thread opens on its first page.
        assertEquals(1, thread.getIntExtra("page", 0));
        list.performItemClick(list.getChildAt(0), 0, 0); // opened again, it counts no more
        // The dialog closing shows that the second open's request has finished, so the count is
        // checked only after that.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ((ZstjApp) app).getNewNotice().getNewPrompt());
    }
}
