/*
 * Checks the forum thread list, both inside the main tab host and on its own. It covers loading,
 * sorting by post date, pull-to-refresh by a synthetic drag, paging through the footer, and the
 * way to posting after the first load failed. subject reads a row's data from the tag of a freshly
 * built row view, and touch sends one raw touch event at a fixed x.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.BBSSectionDataDto;
import com.velreto.util.NetUtil;
import com.velreto.view.LoginActivity;
import com.velreto.view.MainTabActivity;
import com.velreto.view.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSListActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** The subject of the row at a list position (the pull header is position 0). */
    private static String subject(ListView list, int position) {
        // Builds a new row view instead of reading a visible child, so rows off screen work too.
        // This relies on the adapter tagging each row view with its section data.
        return ((BBSSectionDataDto) list.getAdapter().getView(position, null, list).getTag())
                .getSubject();
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void listsSortsRefreshesAndLoadsTheNextPage() throws Exception {
        // A selectTab extra of 1 makes the host open the forum tab.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("selectTab", "1")).setup().get();
        assertEquals(MainTabActivity.TAB_BBS, main.getTabHost().getCurrentTabTag());
        final BBSListActivity forum = (BBSListActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        final ListView list = (ListView) forum.findViewById(R.id.pullListView_forum_list);
        // header + 10 threads + footer; the thread with the latest reply comes first
        TestSupport.waitFor(() -> list.getCount() == 12);
        assertEquals("烟台论坛", ((TextView) forum.findViewById(R.id.tvItemTitle)).getText());
        assertEquals("周末去养马岛看日出，攻略在这里", subject(list, 1));

        // a tap on the pull header opens nothing and leaves later refreshes to end their dialog
        list.performItemClick(list.getChildAt(0), 0, 0);
        forum.findViewById(R.id.button_forum_more).performClick();
        // Picking the post-date sort from the more menu changes which thread comes first.
        forum.findViewById(R.id.bbs_menu_dateline).performClick();
        TestSupport.waitFor(() -> "有一起爬塔山的吗".equals(subject(list, 1)));
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A drag from y 50 to 300 and a release pull the header down far enough to refresh, which
        // brings back the first order.
        touch(list, MotionEvent.ACTION_DOWN, 50);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_UP, 300);
        TestSupport.waitFor(() -> "周末去养马岛看日出，攻略在这里".equals(subject(list, 1)));

        // scrolling to the footer asks for page 2 of 2, the last one
        list.setSelection(list.getCount() - 1);
        // Two more items means page 2 held two threads.
        TestSupport.waitFor(() -> list.getCount() == 14);
        TextView footer = (TextView) list.findViewById(R.id.textView);
        TestSupport.waitFor(() -> "没有更多数据了".equals(footer.getText().toString()));
    }

    @Test
    public void aNewThreadCanBeAskedForAfterTheListFailedToLoad() throws Exception {
        // Keeps the configured address so it can be restored once the failed load has shown its
        // toast.
        String address = System.getProperty(NetUtil.SERVER_SETTING);
        System.setProperty(NetUtil.SERVER_SETTING, "http://127.0.0.1:1"); // no network
        // Started through the rule with an empty intent, not through the tab host.
        BBSListActivity forum = server.start(BBSListActivity.class, new Intent());
        TestSupport.waitFor(() -> "请求超时 网络不给力哦".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty(NetUtil.SERVER_SETTING, address);
        // Posting while signed out starts sign-in for a result. The forum name is still passed
        // although the list never loaded.
        forum.findViewById(R.id.bbs_sendpost).performClick();
        Intent login = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("掌上烟台论坛", login.getStringExtra("fname"));
    }
}
