/*
 * Drives the channel tab of MainTabActivity under Robolectric, tapping channels by display name
 * and checking which screen each channel type starts and what that screen then shows. Both tests
 * wait for the channel list to reach 13 rows, then call tap to find a row by name, click it and
 * collect the next started intent. That intent is then built into its activity so its list, tabs
 * or buttons can be seen filling from the data served by the server rule. Loads finish off the
 * test's flow, so counts are polled through TestSupport.waitFor, and lists that post their first
 * load for later get one second of main-looper time first.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.SpecialTopicDto;
import com.velreto.service.DBService;
import com.velreto.view.customerstencil.CustomerADSimpleTitleListAcitivy;
import com.velreto.view.customerstencil.CustomerComboFangChanActivity;
import com.velreto.view.customerstencil.CustomerComboImageTitleListActivity;
import com.velreto.view.customerstencil.CustomerComboJINQICHE;
import com.velreto.view.customerstencil.CustomerComboMeishiActivity;
import com.velreto.view.customerstencil.CustomerComboQiCheActivity;
import com.velreto.view.customerstencil.CustomerPicTitleListActivity;
import com.velreto.widget.PullToRefreshListView;

import org.junit.Rule;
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
    /**
     * JUnit builds a new test instance per test method, so each test gets its own rule and server
     * data, and a change made in one test never reaches the next.
     */
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Test
    public void eachKindOfChannelOpensItsScreenWithTheServersTitles() throws Exception {
        // setup() runs create, start and resume, so the channel list begins loading here rather
        // than on the first tap.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The current tab's view is the channel ListView itself, and its count only grows once the
        // channel load finishes.
        ListView channels = (ListView) activity.getTabHost().getCurrentView();
        // 13 is the full channel count; tapping before it is reached could look for a name that is
        // not in the list yet.
        TestSupport.waitFor(() -> channels.getCount() == 13);

        // type 1: a title list, handed the channel's first page
        Intent intent = tap(activity, channels, "本地新闻");
        assertEquals(SimpleTitleListActivity.class.getName(), intent.getComponent().getClassName());
        // The title-list channel is handed its first page ready-made: 20 titles in the dataList
        // extra, so the screen needs no fetch of its own.
        assertEquals(20, ((List<?>) intent.getSerializableExtra("dataList")).size());
        Activity screen = Robolectric.buildActivity(SimpleTitleListActivity.class, intent).setup()
                .get();
        // 22 is the 20 handed-in titles plus the pull header and the footer row, already there
        // right after setup, which is why no wait is needed.
        assertEquals(22, ((ListView) screen.findViewById(R.id.listView)).getCount());

        // type 6: the two-column picture list loads its own titles (6 pictures, 3 rows)
        intent = tap(activity, channels, "城市图集");
        assertEquals(CustomerPicTitleListActivity.class.getName(),
                intent.getComponent().getClassName());
        PullToRefreshListView pics = (PullToRefreshListView) Robolectric
                .buildActivity(CustomerPicTitleListActivity.class, intent).setup().get()
                .findViewById(R.id.listView);
        // Unlike the title list, this screen fetches after it starts, so its count is polled.
        TestSupport.waitFor(() -> pics.getCount() == 6);

        // types 8 and 9: tabbed lists, whose first tab shows its section's titles
        intent = tap(activity, channels, "房产");
        assertEquals(CustomerComboFangChanActivity.class.getName(),
                intent.getComponent().getClassName());
        TabHost tabs = ((CustomerComboFangChanActivity) Robolectric
                .buildActivity(CustomerComboFangChanActivity.class, intent).setup().get())
                .getTabHost();
        // The housing screen builds four tabs, one per section it receives.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // the shared layout's complaint button is not this screen's
        assertEquals(View.GONE, tabs.findViewById(R.id.tousu).getVisibility());
        // The first tab's list lives inside the tab's content view, not in the activity's own
        // layout, so it is looked up from getCurrentView.
        ListView first = (ListView) tabs.getCurrentView().findViewById(R.id.listView);
        // the tab's list posts its first load for uptime 1000 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The looper must pass the 1000 ms uptime above before the posted load runs, so without
        // that idle this wait would never see 6 rows.
        TestSupport.waitFor(() -> first.getCount() == 6);
        intent = tap(activity, channels, "汽车");
        assertEquals(CustomerComboJINQICHE.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, ((RadioGroup) Robolectric.buildActivity(CustomerComboJINQICHE.class, intent)
                .setup().get().findViewById(R.id.main_radio)).getChildCount()); // one per tab
    }

    @Test
    public void adListsPostersWebPagesTopicsAndTheShopAndCarTabsOpenToo() throws Exception {
        // Subscribes the local news channel before the tabs open, so the poster screen's channel
        // popup later has an entry at position 0 to switch to.
        DBService.getSharedDBService(RuntimeEnvironment.getApplication())
                .insertMapItem("1", "1", "", "本地新闻", "", 1);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListView channels = (ListView) activity.getTabHost().getCurrentView();
        TestSupport.waitFor(() -> channels.getCount() == 13);

        // type 3: the titles open with the channel's ad banners; a banner opens its article
        Intent intent = tap(activity, channels, "商场资讯");
        Activity ads = Robolectric.buildActivity(CustomerADSimpleTitleListAcitivy.class, intent)
                .setup().get();
        ListView list = (ListView) ads.findViewById(R.id.listView);
        // Like the tabbed list, the ad list posts its first load for later, so a second of looper
        // time is run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> list.getCount() == 7); // pull header, 2 banners, 3, footer
        // Position 1 is the first banner, right under the pull header; clicking it starts the
        // article screen for article 1001.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // A one-slot array lets the polling lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(ads).getNextStartedActivity()) != null);
        assertEquals(ContentGalleryActivity.class.getName(),
                started[0].getComponent().getClassName());
        assertEquals("1001", started[0].getStringExtra("id"));

        // type 5: posters, whose four-part description fills their lines; the triangle switches
        // to a subscribed channel
        intent = tap(activity, channels, "图说城市");
        Activity posters = Robolectric
                .buildActivity(CustomerComboImageTitleListActivity.class, intent).setup().get();
        ListView rows = (ListView) posters.findViewById(R.id.listView);
        TestSupport.waitFor(() -> rows.getCount() == 6);
        // Row 3 is a poster whose four-part description puts its photography credit into
        // tvDirector.
        View row = rows.getAdapter().getView(3, null, rows);
        assertEquals("摄影：林霞", ((TextView) row.findViewById(R.id.tvDirector)).getText());
        posters.findViewById(R.id.trianglepopwindow).performClick();
        // The triangle shows a PopupWindow, which is reachable only through the application
        // shadow's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow();
        ListView picker = (ListView) popup.getContentView().findViewById(R.id.popwindowlistview);
        // Position 0 is the channel subscribed at the top of this test.
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        TestSupport.waitFor(() -> (started[0] = shadowOf(posters).getNextStartedActivity()) != null);
        assertEquals(SimpleTitleListActivity.class.getName(),
                started[0].getComponent().getClassName());
        // Switching both starts the chosen channel's list and finishes the poster screen, so the
        // test waits for both.
        TestSupport.waitFor(posters::isFinishing);

        // type 4: the channel's page in the browser
        intent = tap(activity, channels, "便民服务");
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The browser channel gets its page address in the URL extra rather than fetching anything
        // itself.
        assertEquals("http://app.citynews.example/service/index.html",
                intent.getStringExtra("URL"));

        // type 7: the channel's special topic, fetched for the screen
        intent = tap(activity, channels, "专题");
        assertEquals(SpecialTopicActivity.class.getName(), intent.getComponent().getClassName());
        // The topic is fetched before the screen starts and passed whole as a serializable extra.
        assertEquals("城市更新专题",
                ((SpecialTopicDto) intent.getSerializableExtra("specialTopic")).getTitle());

        // types 10 and 11: tabs whose first is an ad list, with a complaint page
        intent = tap(activity, channels, "逛商场");
        Activity shops = Robolectric.buildActivity(CustomerComboMeishiActivity.class, intent)
                .setup().get();
        // The builder's result is held as a plain Activity here, so it is cast back to reach
        // getTabHost.
        ListView first = (ListView) ((CustomerComboMeishiActivity) shops).getTabHost()
                .getCurrentView().findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The shop's first tab is an ad list and shows the same seven rows as the ad channel
        // above.
        TestSupport.waitFor(() -> first.getCount() == 7);
        shops.findViewById(R.id.tousu).performClick();
        // The complaint button starts the browser at once, so the shadow is read once instead of
        // polled.
        intent = shadowOf(shops).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://feedback.example/", intent.getStringExtra("URL"));
        intent = tap(activity, channels, "汽车生活");
        assertEquals(CustomerComboQiCheActivity.class.getName(),
                intent.getComponent().getClassName());
    }

    /** Taps the channel and waits for the screen ChannelForward starts. */
    private static Intent tap(Activity activity, ListView channels, String name) throws Exception {
        // A linear search by display name with no bound check, so the name must be present in the
        // list.
        int position = 0;
        while (!name.equals(channels.getItemAtPosition(position))) {
            position++;
        }
        // No row view is passed; only the position and id reach the item click.
        channels.performItemClick(null, position, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // The start can come after a background load (the topic channel fetches its topic first),
        // so the shadow is polled until an intent appears.
        TestSupport.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        // Every channel screen is expected to receive the section id, whatever its type.
        assertTrue(started[0].getStringExtra("sectionid") != null);
        return started[0];
    }
}
