package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.service.DBService;
import com.velreto.view.customerstencil.CustomerComboFangChanActivity;
import com.velreto.view.customerstencil.CustomerComboJINQICHE;
import com.velreto.view.customerstencil.CustomerPicTitleListActivity;
import com.velreto.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheServersChannelsSubscribedFirst() throws Exception {
        DBService.getSharedDBService(RuntimeEnvironment.getApplication())
                .insertMapItem("3", "5", "", "图说城市", "", 1);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("selectTab", "0")).setup().get();
        final ListView list = (ListView) activity.getTabHost().getCurrentView();
        TestSupport.waitFor(() -> list.getCount() == 7);
        assertEquals("图说城市", list.getItemAtPosition(0));
        assertEquals("本地新闻", list.getItemAtPosition(1));
        assertEquals("便民服务", list.getItemAtPosition(3));
        assertEquals(MainTabActivity.TAB_NEWS, activity.getTabHost().getCurrentTabTag());
    }

    @Test
    public void eachKindOfChannelOpensItsScreenWithTheServersTitles() throws Exception {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListView channels = (ListView) activity.getTabHost().getCurrentView();
        TestSupport.waitFor(() -> channels.getCount() == 7);

        // type 1: a title list, handed the channel's first page
        Intent intent = tap(activity, channels, "本地新闻");
        assertEquals(SimpleTitleListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, ((List<?>) intent.getSerializableExtra("dataList")).size());
        Activity screen = Robolectric.buildActivity(SimpleTitleListActivity.class, intent).setup()
                .get();
        assertEquals(22, ((ListView) screen.findViewById(R.id.listView)).getCount());

        // type 6: the two-column picture list loads its own titles (6 pictures, 3 rows)
        intent = tap(activity, channels, "城市图集");
        assertEquals(CustomerPicTitleListActivity.class.getName(),
                intent.getComponent().getClassName());
        PullToRefreshListView pics = (PullToRefreshListView) Robolectric
                .buildActivity(CustomerPicTitleListActivity.class, intent).setup().get()
                .findViewById(R.id.listView);
        TestSupport.waitFor(() -> pics.getCount() == 6);

        // types 8 and 9: tabbed lists, whose first tab shows its section's titles
        intent = tap(activity, channels, "房产");
        assertEquals(CustomerComboFangChanActivity.class.getName(),
                intent.getComponent().getClassName());
        TabHost tabs = ((CustomerComboFangChanActivity) Robolectric
                .buildActivity(CustomerComboFangChanActivity.class, intent).setup().get())
                .getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        ListView first = (ListView) tabs.getCurrentView().findViewById(R.id.listView);
        // the tab's list posts its first load for uptime 1000 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> first.getCount() == 6);
        intent = tap(activity, channels, "汽车");
        assertEquals(CustomerComboJINQICHE.class.getName(), intent.getComponent().getClassName());
    }

    /** Taps the channel and waits for the screen ChannelForward starts. */
    private static Intent tap(Activity activity, ListView channels, String name) throws Exception {
        int position = 0;
        while (!name.equals(channels.getItemAtPosition(position))) {
            position++;
        }
        channels.performItemClick(null, position, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertTrue(started[0].getStringExtra("sectionid") != null);
        return started[0];
    }
}
