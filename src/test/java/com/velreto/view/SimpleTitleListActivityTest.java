/*
 * Exercises SimpleTitleListActivity and the screens reached from it: paging and pull-to-refresh,
 * reading an article and returning to its row, subscribing to a channel, and the reader's font
 * size, sharing for credits and collecting. Most tests start with channelIntent, which opens
 * MainTabActivity, waits for its 13 channels and taps one by name, and then open builds the list
 * screen from that intent. The static helpers channelIntent, open, reader and tapFooter are also
 * used by other view tests. List positions count the pull header as 0, so the first title is at
 * position 1 and the footer is always last.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velreto.TestSupport;
import com.velreto.util.ShareUtils;
import com.velreto.view.forum.MyInfoActivityTest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleTitleListActivityTest {
    /**
     * The text colour of a title whose article has been opened.
     */
    private static final int GREY = Color.parseColor("#9b9b9b");
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Test
    public void loadsTheNext20UntilTheEndAndRefreshesOnAPull() throws Exception {
        Activity screen = open(channelIntent("本地新闻")).get();
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(22, list.getCount()); // pull header, 20 titles, footer
        // Each tapFooter builds the footer row afresh from the adapter, so two calls in a row hit
        // the same load-more row.
        tapFooter(list);
        tapFooter(list); // a second tap while the first loads asks for nothing more
        TestSupport.waitFor(() -> list.getCount() == 27); // the last 5 of 25
        tapFooter(list);
        // The third tap finds nothing after the 25th title and says so with a toast while the
        // count stays at 27.
        TestSupport.waitFor(() -> "没有更多的数据了~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(27, list.getCount());
        // at the end a tap on the footer says so instead of asking again
        ShadowToast.reset();
        TextView footer = tapFooter(list);
        assertEquals("没有更多数据了", footer.getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());

        // Adds a newer article to the server's data so the refresh has something new to show
        // first.
        server.store.getJSONArray("articles").put(new JSONObject().put("id", 2001)
                .put("typeid", "1").put("title", "刚刚发布的新闻").put("description", "")
                .put("pic", "").put("datetime", "2026-12-14").put("source", "城市资讯")
                .put("content", "<p>新</p>").put("assignShare", 0));
        pull(list);
        // The pull reloads the first page: the count drops back to 22 and the new article sits at
        // position 1, just under the header.
        TestSupport.waitFor(() -> list.getCount() == 22 && "刚刚发布的新闻".equals(title(list, 1)));
    }

    @Test
    public void opensAnArticlePagesToTheNextAndComesBackToItsRow() throws Exception {
        ActivityController<SimpleTitleListActivity> controller = open(channelIntent("本地新闻"));
        Activity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        // getView builds row 3 directly because the list has no laid-out children to click.
        View row = list.getAdapter().getView(3, null, list);
        list.performItemClick(row, 3, 0);
        // the tapped row greys at once
        assertEquals(GREY, ((TextView) row.findViewById(R.id.tvItemTitle)).getCurrentTextColor());
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ContentGalleryActivity.class.getName(),
                started[0].getComponent().getClassName());

        // The list is paused as it would be under the reader, so its later resume is what brings
        // it back to the last row read.
        controller.pause();
        ActivityController<ContentGalleryActivity> gallery = Robolectric
                .buildActivity(ContentGalleryActivity.class, started[0]).setup();
        ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.gallery_pager);
        // Row 3 opens page 2: the reader's pages start at the first title with no header, so each
        // page number is one less than its list position.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        // Page 3 is row 4's article; the wait lasts until that page is created and filled.
        TestSupport.waitFor(() -> title(pager, 3).equals(title(list, 4)));
        gallery.pause().stop().destroy();
        // Resuming is where the list moves to the article read last.
        controller.resume();

        // back in the list: the row of the article read last is shown, greyed like the first
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 4 is the article on page 3, the last one read.
        assertEquals(4, list.getFirstVisiblePosition());
        assertEquals(GREY, color(list, 3));
        assertEquals(GREY, color(list, 4));
        // Row 5 was never opened, so it keeps its normal colour.
        assertFalse(GREY == color(list, 5));
    }

    @Test
    public void aSubscribedChannelComesFirstInTheChannelTab() throws Exception {
        // The tab activity is kept as a controller so that its pause and resume can reload the
        // channel order after the subscription.
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class)
                .setup();
        ListView channels = (ListView) tabs.get().getTabHost().getCurrentView();
        Activity screen = open(channelIntent("社会万象")).get();
        // the first channel opened unsubscribed shows the hint over the list once
        assertEquals(View.VISIBLE, screen.findViewById(R.id.masklayout).getVisibility());
        screen.findViewById(R.id.masklayout).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.masklayout).getVisibility());
        View add = screen.findViewById(R.id.add);
        add.performClick();
        assertEquals("订阅'社会万象'频道成功！", ShadowToast.getTextOfLatestToast());
        // Once subscribed, the add button hides.
        assertEquals(View.GONE, add.getVisibility());
        // The channel list reorders only on resume, so the subscription shows up only after this
        // cycle.
        tabs.pause().resume();
        assertEquals("社会万象", channels.getItemAtPosition(0));
        assertEquals(View.GONE, open(channelIntent("社会万象")).get().findViewById(R.id.add)
                .getVisibility());
    }

    @Test
    public void theReaderFollowsTheFontSizeSharesForCreditsOnceAndCollects() throws Exception {
        // Share credits are only checked with a signed-in user.
        TestSupport.signIn("海边的风", "sea123");
        ((RadioGroup) meEntry(R.id.linearLayout_more, ConfigActivity.class)
                .findViewById(R.id.config_fontsize)).getChildAt(2).performClick();
        ContentGalleryActivity reader = reader(2); // 1024, which offers double credits
        ViewPager pager = (ViewPager) reader.findViewById(R.id.gallery_pager);
        // The third font choice gives the reader's WebView a default size of 20; page 1 is the
        // page shown for row 2.
        assertEquals(20, ((WebView) page(pager, 1).findViewById(R.id.content_webview))
                .getSettings().getDefaultFontSize());
        // the first share to a WeChat friend earns twice the rule, the second nothing
        for (int which : new int[] { 3, 3, 2 }) {
            reader.findViewById(R.id.content_share).performClick();
            // Items 3 and 2 are the WeChat friend and Moments choices, in the order the credit
            // toast lists them.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            TestSupport.waitFor(() -> TestSupport.creditToast() != null); // the first's award
        }
        // The shared address is the article's share URL with the signed-in user's id appended.
        assertEquals(ShareUtils.getShareUrl_ZIXUN("1", "1024") + "&userid=1001",
                ((WXWebpageObject) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1)
                        .message.mediaObject).webpageUrl);
        TestSupport.waitFor(() -> TestSupport.creditToast().contains("朋友圈"));
        // One line per awarded share: the friend share's +4 is twice its rule, the repeated friend
        // share adds no line, and Moments adds its own +6.
        assertEquals("分享到微信好友成功  金币增加   +4  成长增加   +2\n"
                + "分享到微信朋友圈成功  金币增加   +6  成长增加   +2", TestSupport.creditToast());
        // The award is also written to the server's user record.
        assertEquals("130", server.store.getJSONArray("users").getJSONObject(0)
                .getString("extcredits2"));

        reader.findViewById(R.id.content_collect).performClick();
        assertEquals("成功添加至\"我的收藏\"", ShadowToast.getTextOfLatestToast());
        CollectionActivity kept = meEntry(R.id.linearLayout_favorite, CollectionActivity.class);
        ((ListView) kept.findViewById(R.id.listView_collection)).performItemClick(null, 0, 0);
        // Tapping the first collected item opens the reader on that single article.
        ContentGalleryActivity again = Robolectric.buildActivity(ContentGalleryActivity.class,
                shadowOf(kept).getNextStartedActivity()).setup().get();
        ViewPager one = (ViewPager) again.findViewById(R.id.gallery_pager);
        TestSupport.waitFor(() -> title(one, 0).equals(title(pager, 1)));
        ImageButton collect = (ImageButton) again.findViewById(R.id.content_collect);
        // The filled icon marks the article as already collected, so the next click removes it.
        assertEquals(R.drawable.menu_save_favorite,
                shadowOf(collect.getDrawable()).getCreatedFromResId());
        collect.performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // Removing the only collected article leaves the collection list empty.
        assertEquals(0, ((ListView) meEntry(R.id.linearLayout_favorite, CollectionActivity.class)
                .findViewById(R.id.listView_collection)).getCount());
    }

    /** The screen the me tab's entry opens. */
    private static <T extends Activity> T meEntry(int entry, Class<T> type) {
        // selectTab 4 opens the me tab.
        Activity me = MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"));
        me.findViewById(entry).performClick();
        // The entry's screen is read from the application's shadow rather than the me activity's.
        return Robolectric.buildActivity(type, shadowOf(me.getApplication())
                .getNextStartedActivity()).setup().get();
    }

    /** Opens 本地新闻's article at the row in the reader, as a tap on it does; once it shows. */
    public static ContentGalleryActivity reader(int row) throws Exception {
        Activity screen = open(channelIntent("本地新闻")).get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        ContentGalleryActivity reader = Robolectric.buildActivity(ContentGalleryActivity.class,
                started[0]).setup().get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.gallery_pager);
        // The reader fills its page after it starts, so the shown title is polled until it matches
        // the tapped row.
        TestSupport.waitFor(() -> title(pager, pager.getCurrentItem()).equals(title(list, row)));
        return reader;
    }

    /** Opens the channel from the channel tab; the intent ChannelForward starts. */
    public static Intent channelIntent(String name) throws Exception {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListView channels = (ListView) tabs.getTabHost().getCurrentView();
        TestSupport.waitFor(() -> channels.getCount() == 13);
        int position = 0;
        while (!name.equals(channels.getItemAtPosition(position))) {
            position++;
        }
        channels.performItemClick(null, position, 0);
        Intent[] started = new Intent[1];
        // The result of setup().get() is cast to Activity so shadowOf returns the activity shadow
        // that records started intents.
        TestSupport.waitFor(() -> (started[0] = shadowOf((Activity) tabs).getNextStartedActivity()) != null);
        return started[0];
    }

    static ActivityController<SimpleTitleListActivity> open(Intent intent) {
        ActivityController<SimpleTitleListActivity> controller = Robolectric
                .buildActivity(SimpleTitleListActivity.class, intent).setup();
        // More than two rows means at least one title besides the pull header and the footer, so
        // the first page arrived with the intent.
        assertTrue(((ListView) controller.get().findViewById(R.id.listView)).getCount() > 2);
        return controller;
    }

    /** Taps a list's footer row (load more) and returns its text view. */
    public static TextView tapFooter(ListView list) {
        // The footer is always the last row, after every loaded title.
        int footer = list.getCount() - 1;
        View view = list.getAdapter().getView(footer, null, list);
        list.performItemClick(view, footer, 0);
        return (TextView) view.findViewById(R.id.textView);
    }

    /** A finger dragging the list down from its top and letting go. */
    private static void pull(ListView list) {
        // Every event shares one down time, and each later event's time moves forward with the
        // drag.
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 px from the top, moves down in 50 px steps to 410 and lifts
        // there: a 400 px pull.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 410; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvItemTitle)).getText().toString();
    }

    private static int color(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvItemTitle)).getCurrentTextColor();
    }

    private static View page(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side one pager width apart, so the child whose left edge equals
            // page times width holds that page; null means it is not created yet.
            if (pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String title(ViewPager pager, int page) {
        View child = page(pager, page);
        // An empty title for a missing page lets the polling comparisons simply fail until the
        // page exists.
        return child == null ? ""
                : ((TextView) child.findViewById(R.id.content_title)).getText().toString();
    }
}
