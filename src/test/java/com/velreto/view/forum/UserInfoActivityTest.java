/*
 * Checks UserInfoActivity and the thread and reply lists of UserForumInfoActivity that it opens
 * for a poster reached from a forum thread. Helpers find the visible tab's list and push it to its
 * footer so the next page is requested. They also time a layout so that a page taken in off the
 * main thread would clash with the list. hold swaps a table in the rule's store for a copy whose
 * reads block on a latch, so a test can leave the screen while an answer is pending and then
 * release it as a success or a failure. The last test records uncaught exceptions on any thread
 * and expects none.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.view.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /**
     * Started activities are polled on the application, not on one activity, because the starting
     * screen varies; the one-slot array carries the intent out of the lambda, which cannot assign
     * a local.
     */
    private static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The text of a view in the first row of the list that the user's forum screen shows. */
    private static String firstRow(UserForumInfoActivity page, int id) throws Exception {
        ListView rows = shownList(page);
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText()
                .toString();
    }

    /** The poster of the first thread of the forum's list (海边的风), opened from the thread. */
    private static UserInfoActivity poster() throws Exception {
        BBSContentActivity thread = BBSContentActivityTest.openFirstThread().get();
        // findViewById returns the first portrait inside the thread's content layout.
        thread.findViewById(R.id.linearLayout_pull).findViewById(R.id.itemPortrait).performClick();
        return Robolectric.buildActivity(UserInfoActivity.class, nextStarted()).setup().get();
    }

    /** Gives the poster 12 threads and 11 replies, so that both lists have a second page. */
    private void morePosts() throws Exception {
        // Tids run 900 to 904, and each thread gets two posts by author 1001: pids 900 to 904 for
        // n 0 and 910 to 914 for n 1, dated 1700000000 plus i plus n.
        for (int i = 0; i < 5; i++) {
            server.store.getJSONArray("threads").put(new JSONObject().put("tid", "90" + i)
                    .put("fid", "42").put("authorid", "1001").put("subject", "旧帖" + i)
                    .put("dateline", 1700000000 + i));
            for (int n = 0; n < 2; n++) {
                server.store.getJSONArray("posts").put(new JSONObject().put("pid", "9" + n + i)
                        .put("tid", "90" + i).put("authorid", "1001")
                        .put("dateline", 1700000000 + i + n).put("message", "旧回复"));
            }
        }
    }

    /** Measures the list tall enough to show its footer. */
    private static void measure(ListView rows) {
        // forceLayout drops the cached measurement, so measure runs again rather than being
        // skipped.
        rows.forceLayout();
        // An exact 480 by 5000 leaves far more height than the rows need, so the footer falls
        // inside the measured area.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
    }

    /** Lays the list out tall enough to show its footer, and ends a scroll there. */
    private static void scrollToFooter(ListView rows) {
        measure(rows);
        rows.layout(0, 0, 480, 5000);
        // Runs what the layout posted. ListView has no getter for its scroll listener, so the
        // listener is read from its field and told SCROLL_STATE_IDLE, the state a finished scroll
        // reports, which is when the screen asks for the next page.
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(rows, "mOnScrollListener"))
                .onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The list of the tab shown, once its first page is in. */
    private static ListView shownList(UserForumInfoActivity page) throws Exception {
        // TabHost puts each tab's content under android.R.id.tabcontent, and only the shown tab's
        // content is visible.
        final ViewGroup tabs = (ViewGroup) page.findViewById(android.R.id.tabcontent);
        Callable<ListView> list = () -> {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return (ListView) tabs.getChildAt(i).findViewById(R.id.listView_forumList);
                }
            }
            return null;
        };
        // The wait ends only once the shown list has an adapter, which it gets when its first page
        // is in.
        TestSupport.waitFor(() -> list.call() != null && list.call().getAdapter() != null);
        return list.call();
    }

    /**
     * Ends a scroll at the footer and measures the list again, then lays it out after the next page
     * came back but before the screen took it in; the rows then shown, the footer counted.
     */
    private static int loadMore(final ListView rows) throws Exception {
        // Counts include the footer, so 12 threads read as 13.
        final int before = rows.getAdapter().getCount();
        scrollToFooter(rows);
        measure(rows);
        // Waits until either the page is in the adapter or work is queued on the main looper, that
        // is, until the answer is back but not yet taken in.
        while (rows.getAdapter().getCount() == before
                && shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // This layout falls between the answer's arrival and the main thread's turn. If the page
        // were added to the adapter on the background thread, ListView's layout would meet a count
        // it was never notified of and throw.
        rows.layout(0, 0, 480, 5000);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() > before);
        return rows.getAdapter().getCount();
    }

    /** Holds the answers that read the table until the latch opens; then they fail or go on. */
    private CountDownLatch hold(String table, final boolean fail) throws Exception {
        final CountDownLatch open = new CountDownLatch(1);
        // The copy is rebuilt from the array's text, so the rows stay the same and only length()
        // changes; any answer that reads this table's size waits here.
        server.store.put(table, new JSONArray(server.store.getJSONArray(table).toString()) {
            @Override
            public int length() {
                try {
                    // The read waits until leave opens the latch, which happens only after the
                    // screen is destroyed.
                    open.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (fail) {
                    throw new IllegalStateException("the server is down");
                }
                return super.length();
            }
        });
        return open;
    }

    /** Leaves the screen, then lets the server answer and the screen's work end. */
    private static void leave(ActivityController<?> page, CountDownLatch answer) throws Exception {
        // The screen is destroyed before the latch opens, so the answer always reaches a screen
        // that is gone.
        page.pause().stop().destroy();
        answer.countDown();
        // Half a second lets the released answer finish on its own thread before the main looper
        // runs whatever it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAPostersPageWithTheirThreadsAndReplies() throws Exception {
        UserInfoActivity poster = poster();
        assertEquals("海边的风",
                ((TextView) poster.findViewById(R.id.textView_userName)).getText().toString());
        // These are the poster's counts from the stored rows alone, since this test does not call
        // morePosts.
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

    @Test
    public void takesInTheNextPagesOnlyOnTheMainThread() throws Exception {
        morePosts();
        poster().findViewById(R.id.bbs_user_threads).performClick();
        UserForumInfoActivity page = Robolectric.buildActivity(UserForumInfoActivity.class,
                nextStarted()).setup().get();
        // 12 threads plus the footer after the second page; the replies tab then gives 11 plus the
        // footer.
        assertEquals(13, loadMore(shownList(page)));
        page.findViewById(R.id.radioButton_comment).performClick();
        assertEquals(12, loadMore(shownList(page)));
    }

    @Test
    public void leavingBeforeAPageComesBackStopsNothing() throws Exception {
        morePosts();
        UserInfoActivity poster = poster();
        poster.findViewById(R.id.bbs_user_threads).performClick();
        Intent threads = nextStarted();
        poster.findViewById(R.id.bbs_user_replies).performClick();
        Intent replies = nextStarted();
        // A crash on a background thread would not fail the test on its own, so the default
        // handler records it for the final assertion; the old handler is restored in finally for
        // later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // the next page fails after the user left
            ActivityController<UserForumInfoActivity> page = Robolectric.buildActivity(
                    UserForumInfoActivity.class, threads).setup();
            ListView rows = shownList(page.get());
            // The hold starts only now, after the first page is in, so only the next page waits.
            CountDownLatch answer = hold("threads", true);
            scrollToFooter(rows);
            leave(page, answer);
            // the first page of threads fails or comes in after the user left
            answer = hold("threads", true);
            leave(Robolectric.buildActivity(UserForumInfoActivity.class, threads).setup(), answer);
            // The same first page, this time answered normally after the user left instead of
            // failing.
            answer = hold("threads", false);
            leave(Robolectric.buildActivity(UserForumInfoActivity.class, threads).setup(), answer);
            // a tapped thread opens, or fails, after the user left
            for (boolean fail : new boolean[] { false, true }) {
                // Runs once with the tapped thread's answer succeeding and once with it failing.
                page = Robolectric.buildActivity(UserForumInfoActivity.class, threads).setup();
                rows = shownList(page.get());
                answer = hold("threads", fail);
                rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
                leave(page, answer);
            }
            // the first page of replies fails after the user left
            answer = hold("posts", true);
            leave(Robolectric.buildActivity(UserForumInfoActivity.class, replies).setup(), answer);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Null means no thread died while the screens were gone.
        assertNull(crash[0]);
    }
}
