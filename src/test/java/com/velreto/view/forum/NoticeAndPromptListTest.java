package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyhy.comet.message.prompt.PromptMessageBNS;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.velreto.TestSupport;
import com.velreto.comet.CometService;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice().getNewNotice() == 3);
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
    }

    @Test
    public void pushedPromptsOpenTheirThreadAndCanAllBeIgnored() throws Exception {
        PromptListActivity prompts = Robolectric.buildActivity(PromptListActivity.class,
                new Intent().putExtra(PromptListActivity.EXTRA_INT_UID, 1001)).setup().get();
        ListView list = (ListView) prompts.findViewById(R.id.listView_contentList);
        assertEquals(11, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(prompts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("12", opened.getData().getQueryParameter("tid"));
        CometMessageDBUtil db = CometMessageDBUtil.getInstance(app);
        List<PromptMessageBNS> stored = db.getPromptMessageList(app, 1001, -1);
        assertTrue(stored.get(0).getData().isRead());
        assertFalse(stored.get(1).getData().isRead());

        prompts.findViewById(R.id.button_ignoreAll).performClick();
        for (PromptMessageBNS prompt : db.getPromptMessageList(app, 1001, -1)) {
            assertTrue(prompt.getData().isRead());
        }
    }
}
