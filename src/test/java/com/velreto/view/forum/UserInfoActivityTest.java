package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.view.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    private static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The text of a view in the first row of the list that the user's forum screen shows. */
    private static String firstRow(final UserForumInfoActivity page, int id) throws Exception {
        Callable<ListView> list = () -> (ListView) page.findViewById(android.R.id.tabcontent)
                .findViewById(R.id.listView_forumList);
        TestSupport.waitFor(() -> list.call().getAdapter() != null);
        ListView rows = list.call();
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText()
                .toString();
    }

    @Test
    public void opensAPostersPageWithTheirThreadsAndReplies() throws Exception {
        BBSContentActivity thread = BBSContentActivityTest.openFirstThread().get();
        thread.findViewById(R.id.linearLayout_pull).findViewById(R.id.itemPortrait).performClick();
        UserInfoActivity poster = Robolectric.buildActivity(UserInfoActivity.class, nextStarted())
                .setup().get();
        assertEquals("海边的风",
                ((TextView) poster.findViewById(R.id.textView_userName)).getText().toString());
        assertEquals("(7)", ((TextView) poster.findViewById(R.id.fatie)).getText().toString());
        assertEquals("(6)", ((TextView) poster.findViewById(R.id.huitie)).getText().toString());

        poster.findViewById(R.id.bbs_user_threads).performClick();
        UserForumInfoActivity threads = Robolectric.buildActivity(UserForumInfoActivity.class,
                nextStarted()).setup().get();
        assertEquals("二手市场发帖须知", firstRow(threads, R.id.textView_subject));

        poster.findViewById(R.id.bbs_user_replies).performClick();
        UserForumInfoActivity replies = Robolectric.buildActivity(UserForumInfoActivity.class,
                nextStarted()).setup().get();
        assertEquals("您回复了：上次去看到了，真的很壮观。", firstRow(replies, R.id.textView_message));
    }
}
