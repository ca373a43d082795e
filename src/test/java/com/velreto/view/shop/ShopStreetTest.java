/*
 * Covers the shop street tab of the main screen and the screens it leads to: its goods, shops and
 * food tabs, a shop's page, a product's page, collections and buy-now. street reaches
 * GuangJieFragmentActivity as the current activity of MainTabActivity's shop tab, and tab picks a
 * tab's view by its index in the fragment container. Several tests drive lifecycles through
 * ActivityController to pause, destroy or recreate screens while loads are pending. queueTask and
 * settle use the order of AsyncTask's default executor to hold back or wait out the app's own
 * tasks. pagesEachOnceAndAgainAfterAFailure is public and static so other goods lists with the
 * same footer can reuse it.
 */
package com.velreto.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velreto.TestSupport;
import com.velreto.dto.shop.GoodsDto;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.service.ShopStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.LoginActivity;
import com.velreto.view.MainTabActivity;
import com.velreto.view.R;
import com.velreto.view.SimpleTitleListActivityTest;
import com.velreto.view.forum.SendInfoMessageActivity;
import com.velreto.widget.ObservableScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ShopStreetTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /** The shop street as the main screen's shop tab shows it. */
    private GuangJieFragmentActivity street() {
        return street(server.start(MainTabActivity.class, new Intent()));
    }

    private static GuangJieFragmentActivity street(MainTabActivity main) {
        main.getTabHost().setCurrentTabByTag(MainTabActivity.TAB_SHOP);
        // The tab host runs each tab as an activity in a LocalActivityManager, so after switching
        // to the shop tab the current activity is the street.
        return (GuangJieFragmentActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** The fragment views of the shop street: goods, shops, food. */
    private static View tab(Activity activity, int index) {
        // The container's children in order are goods (0), shops (1) and food (2); any other index
        // gives null.
        return ((ViewGroup) activity.findViewById(R.id.shop_layout_guangjie_fragment)).getChildAt(index);
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Lists with a header or footer wrap their adapter. Unwrapping makes positions match data
        // items, and a list without them returns its adapter as is.
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String goodsTitles(ListView list) {
        ListAdapter adapter = rows(list);
        StringBuilder titles = new StringBuilder();
        // Stops one short of the count because the last row is the load-more footer, which is not
        // a GoodItem and would fail the cast.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            titles.append(((GoodsDto.GoodItem) adapter.getItem(i)).getShorttitle()).append(' ');
        }
        return titles.toString().trim();
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The intent is stored as it is taken, since getNextStartedActivity removes it and a
        // second read returns null.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void layout() {
        // Runs the main-looper work due within the next 100 ms, enough for posted layout and setup
        // to take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Queues a background task of the test's own behind the app's (AsyncTask runs one task at a
     * time): it holds those queued after it until the gate opens, and sets done[0] when it is over.
     */
    private static boolean[] queueTask(final CountDownLatch gate) {
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A gate already at zero passes at once; otherwise the worker waits here until
                    // the test counts it down.
                    gate.await();
                } catch (InterruptedException e) {
                    // An interrupt is turned into an unchecked exception, since doInBackground
                    // cannot throw a checked one.
                    throw new IllegalStateException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Set only from onPostExecute, so it turns true after doInBackground has returned
                // and its result has been posted back.
                done[0] = true;
            }
        }.execute();
        return done;
    }

    /** Waits until the app's background tasks queued so far have answered. */
    private static void settle() throws Exception {
        // Idling the main looper first lets pending clicks and posts queue their tasks. The
        // zero-gate task queued behind them can then finish only after they have.
        shadowOf(Looper.getMainLooper()).idle();
        final boolean[] done = queueTask(new CountDownLatch(0));
        TestSupport.waitFor(() -> done[0]);
    }

    @Test
    public void switchesBetweenTheGoodsFoodAndShopsTabs() throws Exception {
        GuangJieFragmentActivity activity = street();
        // Inside the main tab, the street hides its back button.
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
        final ListView goods = (ListView) tab(activity, 0).findViewById(R.id.pullView);
        final ListView shops = (ListView) tab(activity, 1).findViewById(R.id.pullView);
        final ListView food = (ListView) tab(activity, 2).findViewById(R.id.listView);
        // 11 rows are a page of 10 goods plus the footer.
        TestSupport.waitFor(() -> rows(goods) != null && rows(goods).getCount() == 11);
        assertEquals(View.VISIBLE, tab(activity, 0).getVisibility());
        assertEquals(View.GONE, tab(activity, 2).getVisibility());

        ((RadioGroup) activity.findViewById(R.id.titleShopRadio)).check(R.id.titleShopRadio_meishi);
        // Three rows are the food tab's two titles plus the footer.
        TestSupport.waitFor(() -> rows(food) != null && rows(food).getCount() == 3);
        SimpleTitleListActivityTest.tapFooter(food);
        TestSupport.waitFor(() -> "没有更多的数据了~".equals(ShadowToast.getTextOfLatestToast()));
        // After the end is reached, it is reported once as a toast and from then on as the
        // footer's text.
        assertEquals("没有更多数据了", SimpleTitleListActivityTest.tapFooter(food).getText().toString());
        assertEquals(View.VISIBLE, tab(activity, 2).getVisibility());
        assertEquals(View.GONE, tab(activity, 0).getVisibility());

        ((RadioGroup) activity.findViewById(R.id.titleShopRadio)).check(R.id.titleShopRadio_dianpu);
        // The shops tab also opens with 10 shops plus the footer.
        TestSupport.waitFor(() -> rows(shops) != null && rows(shops).getCount() == 11);
        assertEquals(View.VISIBLE, tab(activity, 1).getVisibility());
        assertEquals(View.GONE, tab(activity, 2).getVisibility());
    }

    @Test
    public void theFoodTabLoadsAPageOnceForTwoTapsAndKeepsItsPlaceAfterReading() throws Exception {
        JSONArray articles = server.store.getJSONArray("articles");
        // Ids 6803 to 6830 are 28 new titles; with the two the food tab already has, that makes
        // 30.
        for (int id = 6803; id <= 6830; id++) { // 30 titles: a page of 20 and one of 10
            articles.put(new JSONObject().put("id", id).put("typeid", "68").put("title", "美食" + id)
                    .put("description", "").put("pic", "").put("datetime", "2026-12-04")
                    .put("source", "城市资讯").put("content", "<p>美食</p>").put("assignShare", 0));
        }
        // Built through ActivityController rather than server.start, so the test can pause, resume
        // and destroy the main screen itself.
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        GuangJieFragmentActivity activity = street(tabs.get());
        ((RadioGroup) activity.findViewById(R.id.titleShopRadio)).check(R.id.titleShopRadio_meishi);
        final ListView food = (ListView) tab(activity, 2).findViewById(R.id.listView);
        // 21 rows are the first 20 titles plus the footer.
        TestSupport.waitFor(() -> rows(food) != null && rows(food).getCount() == 21);
        SimpleTitleListActivityTest.tapFooter(food);
        SimpleTitleListActivityTest.tapFooter(food);
        TestSupport.waitFor(() -> rows(food).getCount() > 21);
        SimpleTitleListActivityTest.tapFooter(food);
        TestSupport.waitFor(() -> "没有更多的数据了~".equals(ShadowToast.getTextOfLatestToast()));
        // 31 rows are all 30 titles plus the footer. The two quick taps loaded the second page
        // once, and the third tap only reported the end.
        assertEquals(31, rows(food).getCount()); // the second page once

        // reading the first title, then the second, and back in the list
        food.performItemClick(rows(food).getView(0, null, food), 1, 0);
        // The click passes list position 1 for item 0 of the unwrapped adapter, and the reading
        // screen's intent is then taken from the street.
        Intent read = nextStarted(activity);
        // The main screen is paused while the gallery is in front. The gallery is moved to its
        // second item and fully destroyed before the list resumes.
        tabs.pause();
        ActivityController<ContentGalleryActivity> gallery =
                Robolectric.buildActivity(ContentGalleryActivity.class, read).setup();
        ((ViewPager) gallery.get().findViewById(R.id.gallery_pager)).setCurrentItem(1);
        gallery.pause().stop().destroy();
        tabs.resume();
        food.setSelection(10);
        // The list has no size of its own here; measuring and laying it out at 480×800 lets
        // setSelection(10) put row 10 at the top.
        food.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        food.layout(0, 0, 480, 800);
        // leaving the app and coming back keeps the list where it was
        tabs.pause().stop().restart().start().resume();
        // Laying out again after the restart is needed before getFirstVisiblePosition reflects the
        // kept position.
        food.layout(0, 0, 480, 800);
        assertEquals(10, food.getFirstVisiblePosition());
        // Destroying the controller ends the main screen so nothing of this test keeps running.
        tabs.pause().stop().destroy();
    }

    @Test
    public void leavingTheStreetBeforeItsAnswersCrashesNothing() throws Exception {
        // right after opening the street, before the food tab's titles have come
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        street(tabs.get());
        // Destroyed at once, before the food titles arrive; settle then waits out the tasks the
        // street queued, so their answers reach a destroyed screen within this test.
        tabs.pause().stop().destroy();
        settle();

        // right after tapping a shop, before its page has come
        tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        GuangJieFragmentActivity activity = street(tabs.get());
        ((RadioGroup) activity.findViewById(R.id.titleShopRadio)).check(R.id.titleShopRadio_dianpu);
        final ListView shops = (ListView) tab(activity, 1).findViewById(R.id.pullView);
        // The shops must be listed before one can be tapped.
        TestSupport.waitFor(() -> rows(shops) != null && rows(shops).getCount() == 11);
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads would not fail the test by themselves, so the default
        // handler records them in crash[0], keeping the latest one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            CountDownLatch slowNetwork = new CountDownLatch(1);
            // The gate task holds every task queued after it, so the shop page's load cannot
            // answer before the screens are destroyed.
            queueTask(slowNetwork);
            shops.performItemClick(rows(shops).getView(0, null, shops), 1, 0);
            tabs.pause().stop().destroy();
            slowNetwork.countDown();
            // Opening the gate lets the held load answer into destroyed screens, and settle waits
            // until it has.
            settle();
        } finally {
            // Puts back the previous handler even if a step throws, so later tests keep the usual
            // behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void theShopStreetShowsOneSetOfTabsAfterItIsRecreated() throws Exception {
        ActivityController<GuangJieFragmentActivity> controller = Robolectric.buildActivity(
                GuangJieFragmentActivity.class, new Intent()
                        .putExtra(MainTabActivity.BELONG_TO_MAIN_TAB_KEY, true)).setup();
        final View food = tab(controller.get(), 2);
        // Waits for the food list's adapter, so recreation happens after the tabs are fully set
        // up.
        TestSupport.waitFor(() -> rows((ListView) food.findViewById(R.id.listView)) != null);
        controller.recreate();
        ViewGroup tabs = (ViewGroup) controller.get().findViewById(R.id.shop_layout_guangjie_fragment);
        int shown = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            shown += tabs.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(3, tabs.getChildCount());
        // After recreate there must still be exactly three tab views with one of them VISIBLE.
        // Counting VISIBLE children catches both duplicated tabs and none being shown.
        assertEquals(1, shown);
        controller.pause().stop().destroy();
    }

    @Test
    public void sortsAndFiltersTheGoodsByCategoryAndLoadsMore() throws Exception {
        GuangJieFragmentActivity activity = street();
        View root = tab(activity, 0);
        final ListView goods = (ListView) root.findViewById(R.id.pullView);
        TestSupport.waitFor(() -> rows(goods) != null && rows(goods).getCount() == 11);

        ListAdapter adapter = rows(goods);
        View footerRow = adapter.getView(adapter.getCount() - 1, null, goods);
        // The footer row's textView is the load-more control.
        final TextView footer = (TextView) footerRow.findViewById(R.id.textView);
        footer.performClick();
        TestSupport.waitFor(() -> rows(goods).getCount() == 13);
        // One tap brings the last 2 goods (13 rows); the footer then reports the end.
        assertEquals("没有更多数据了", footer.getText().toString());

        ListView types = (ListView) root.findViewById(R.id.listview_type);
        // The category list has no header, so position and id 2 both mean item 2, whose name then
        // shows in search_type_tv.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        // 4 rows are the three goods of that category plus the footer.
        TestSupport.waitFor(() -> rows(goods).getCount() == 4);
        assertEquals("服饰", ((TextView) root.findViewById(R.id.search_type_tv)).getText().toString());
        assertEquals("棉麻长裙 贝壳项链 绣花鞋", goodsTitles(goods));

        ListView orders = (ListView) root.findViewById(R.id.listview_function);
        orders.performItemClick(orders.getAdapter().getView(1, null, orders), 1, 1);
        // Sort option 1 reorders the same three goods. The wait compares titles because the row
        // count does not change.
        TestSupport.waitFor(() -> goodsTitles(goods).equals("贝壳项链 绣花鞋 棉麻长裙"));
    }

    @Test
    public void opensAShopItsGoodsAndItsPromotions() throws Exception {
        GuangJieFragmentActivity activity = street();
        ((RadioGroup) activity.findViewById(R.id.titleShopRadio)).check(R.id.titleShopRadio_dianpu);
        final ListView shops = (ListView) tab(activity, 1).findViewById(R.id.pullView);
        TestSupport.waitFor(() -> rows(shops) != null && rows(shops).getCount() == 11);
        rows(shops).getView(10, null, shops).findViewById(R.id.textView).performClick();
        // The shops footer brings 2 more rows (13 in all) before a shop is opened.
        TestSupport.waitFor(() -> rows(shops).getCount() == 13);
        shops.performItemClick(rows(shops).getView(0, null, shops), 1, 0);
        Intent intent = nextStarted(activity);
        assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());

        ShopActivity shop = server.start(ShopActivity.class, intent);
        ListView grid = (ListView) shop.findViewById(R.id.listview);
        // The shop's goods list has three rows.
        assertEquals(3, rows(grid).getCount());
        assertEquals("满100减20，周末再送桂花糕",
                ((TextView) shop.findViewById(R.id.textView_all_value)).getText().toString());
        View row = rows(grid).getView(0, null, grid);
        assertEquals("桂花糕", ((TextView) row.findViewById(R.id.goods_name)).getText().toString());
        // In row 0, clickitem2 opens the goods whose id is checked below.
        row.findViewById(R.id.clickitem2).performClick();
        Intent product = nextStarted(shop);
        assertEquals("502", ((GoodsInfoDto) product.getSerializableExtra("goodsInfo")).getGoodsid());

        shop.findViewById(R.id.textView_all_frame).performClick();
        Intent promotions = nextStarted(shop);
        assertEquals(CarsActivitysListActivity.class.getName(), promotions.getComponent().getClassName());
        assertEquals("促销活动", promotions.getStringExtra("titleName"));
        // The promotions frame passes the shop's two promotions as dataList, together with a title
        // extra.
        assertEquals(2, ((ArrayList<?>) promotions.getSerializableExtra("dataList")).size());
    }

    /**
     * Pages a shop that opens with ten copies of the first of its goods added, so that they take
     * two pages: the footer tapped twice loads the next page once, and a load on scrolling to the
     * footer that failed is asked for again on the next scroll, which finds the end.
     */
    public static void pagesEachOnceAndAgainAfterAFailure(JSONArray goods, Callable<Activity> open,
            int rows) throws Exception {
        for (int i = 0; i < 10; i++) {
            // Each copy keeps the first goods' fields but gets its own goods_id, 900 to 909.
            goods.put(new JSONObject(goods.getJSONObject(0).toString()).put("goods_id", "90" + i));
        }
        // open is called only after the copies are added, so the screen loads them.
        final ListView list = (ListView) open.call().findViewById(R.id.listview);
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
        // The load-more TextView is the first child of the footer's first child, a fixed nesting
        // this helper relies on.
        final TextView more = (TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(0);
        more.performClick();
        more.performClick(); // a second tap while the page loads asks for nothing
        // rows is the expected row count once the second page is in; the shop test passes 8.
        TestSupport.waitFor(() -> rows(list).getCount() == rows);

        String server = System.getProperty(NetUtil.SERVER_SETTING);
        // Pointing NetUtil's server setting at a closed local port makes the next load fail. The
        // original value is saved to put back.
        System.setProperty(NetUtil.SERVER_SETTING, "http://127.0.0.1:1");
        for (int i = 0; i < 2; i++) {
            // Selecting the last row and waiting until it is laid out as visible puts the list at
            // its footer.
            list.setSelection(list.getCount() - 1);
            TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            // Fires the scroll listener's idle state by hand, which is what asks for the next page
            // when the footer is in view.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            final Dialog progress = ShadowDialog.getLatestDialog();
            // Each load shows a progress dialog; its closing marks the load as over, whether it
            // failed or not.
            TestSupport.waitFor(() -> !progress.isShowing());
            // Restored at the end of the first pass, so the second pass reaches the store again
            // and finds the end; in the second pass the same value is set again.
            System.setProperty(NetUtil.SERVER_SETTING, server);
        }
        assertEquals("没有更多数据了", more.getText().toString());
        // The failed load added nothing, and the retry found no more, so the count is unchanged.
        assertEquals(rows, rows(list).getCount());
    }

    @Test
    public void aShopLoadsEachPageOnceAndAgainAfterAFailedLoad() throws Exception {
        // The shop's goods come from shop_goods, and the shop is built for id 1002.
        pagesEachOnceAndAgainAfterAFailure(server.store.getJSONArray("shop_goods"),
                () -> server.start(ShopActivity.class, new Intent()
                        .putExtra("_data", ShopStreetService.getShopDto("1002", null, null))), 8);
    }

    private ProductDetailsActivity product(String goodsId) throws Exception {
        GoodsInfoDto goods = ShopStreetService.getGoodsInfo(goodsId, 0);
        ProductDetailsActivity activity = server.start(ProductDetailsActivity.class,
                new Intent().putExtra("goodsInfo", goods));
        // Runs the looper briefly so the page's posted layout and setup take effect before the
        // test reads it.
        layout();
        return activity;
    }

    @Test
    public void showsAProductsPicturesParametersAndPagedComments() throws Exception {
        // Built through a controller so the test can destroy the page at the end.
        ActivityController<ProductDetailsActivity> controller = Robolectric.buildActivity(
                ProductDetailsActivity.class, new Intent().putExtra("goodsInfo",
                        ShopStreetService.getGoodsInfo("501", 0))).setup();
        layout();
        final ProductDetailsActivity activity = controller.get();
        assertEquals("商品详情", ((TextView) activity.findViewById(R.id.titleName)).getText().toString());
        assertEquals("￥29.9", ((TextView) activity.findViewById(R.id.tvBestPrice)).getText().toString());
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.ll_containner);
        // The pictures section's first child is a WebView.
        assertTrue(((ViewGroup) container.findViewById(R.id.ll_pics_content)).getChildAt(0) instanceof WebView);

        ((RadioButton) activity.findViewById(R.id.rb_preference)).setChecked(true);
        // The parameters section's first line is the product's first parameter.
        assertEquals("产地：烟台", ((TextView) ((ViewGroup) container.findViewById(R.id.ll_prefs_content))
                .getChildAt(0)).getText().toString());

        ((RadioButton) activity.findViewById(R.id.rb_comments)).setChecked(true);
        final ViewGroup comments = (ViewGroup) container.findViewById(R.id.ll_comments_content);
        assertEquals(5, comments.getChildCount());
        // 5 comments are shown at first, while the tab's label carries the total of 7.
        assertEquals("评论7", ((RadioButton) activity.findViewById(R.id.rb_comments)).getText().toString());
        layout();
        ObservableScrollView scroll = (ObservableScrollView) activity.findViewById(R.id.main_scrollview);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Scrolling to the bottom of the content loads the remaining two comments.
        TestSupport.waitFor(() -> comments.getChildCount() == 7);
        // Compares screen positions: the floating tabs' top must equal the scroll view's top.
        int[] tabs = new int[2], top = new int[2];
        activity.findViewById(R.id.float_tabs).getLocationOnScreen(tabs);
        scroll.getLocationOnScreen(top);
        assertEquals(top[1], tabs[1]); // the tabs stay at the top as the page scrolls
        // With all 7 comments shown, the no-more indicator appears.
        assertEquals(View.VISIBLE, container.findViewById(R.id.comments_nomore_indicator).getVisibility());
        activity.onClickShare(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Share item 0 starts an intent whose text joins the product's names, each followed by a
        // space.
        assertEquals("桂花糕 传统桂花糕 500克礼盒 ", nextStarted(activity)
                .getStringExtra("_HYHY_SINAWEIBO_CONTENT"));
        // Once the screen is left, its banner of two pictures turns no more.
        ViewPager banner = (ViewPager) activity.findViewById(R.id.product_details_banner_viewpager);
        assertEquals(2, banner.getAdapter().getCount());
        controller.pause().stop().destroy();
        int page = banner.getCurrentItem();
        // Four seconds of looper time pass after destroy, yet the banner's current item stays the
        // same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(page, banner.getCurrentItem());
    }

    @Test
    public void aProductPageWithoutItsGoodsCloses() {
        // A finish() in onCreate takes the screen straight to onDestroy.
        ActivityController<ProductDetailsActivity> controller =
                Robolectric.buildActivity(ProductDetailsActivity.class, new Intent()).create();
        // With no goodsInfo extra, isFinishing is already true right after create.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void contactsTheSellerByMessageAfterLoginOrByPhone() throws Exception {
        ProductDetailsActivity activity = product("501");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.btnContact).createContextMenu(menu);
        // The contact button's context menu is built by hand; item 1 sends a message and item 2
        // places a call.
        menu.performIdentifierAction(1, 0);
        assertEquals(LoginActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
        menu.performIdentifierAction(2, 0);
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Calling needs no sign-in: it starts ACTION_DIAL with a tel: Uri.
        assertEquals("tel:0535-66001002", dial.getDataString());

        TestSupport.signIn("海边的风", "sea123");
        menu.performIdentifierAction(1, 0);
        Intent message = nextStarted(activity);
        assertEquals(SendInfoMessageActivity.class.getName(), message.getComponent().getClassName());
        // After sign-in, messaging opens SendInfoMessageActivity addressed to the seller's uid and
        // user name.
        assertEquals("1002", message.getStringExtra("touid"));
        assertEquals("老城南", message.getStringExtra("username"));
    }

    @Test
    public void collectsAProductAndAShopAndRemovesThem() throws Exception {
        ProductDetailsActivity product = product("501");
        // Collects the product and then the shop, so each tab of the collection screen holds
        // exactly one entry.
        product.findViewById(R.id.cbCollect).performClick();
        ShopActivity shop = server.start(ShopActivity.class,
                new Intent().putExtra("_data", ShopStreetService.getShopDto("1002", null, null)));
        shop.findViewById(R.id.shop_detail_collect_tv).performClick();
        TestSupport.waitFor(() -> "已收藏此店铺".equals(ShadowToast.getTextOfLatestToast()));

        ShopCollectionFragmentActivity collection = server.start(
                ShopCollectionFragmentActivity.class, new Intent());
        final ListView goods = (ListView) collection.findViewById(R.id.pullView);
        TestSupport.waitFor(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
        assertEquals("桂花糕", ((GoodsDto.GoodItem) goods.getAdapter().getItem(0)).getShorttitle());
        View row = goods.getAdapter().getView(0, null, goods);
        // The long-press listener returns true, meaning it handled the press and opened the
        // removal dialog.
        assertTrue(goods.getOnItemLongClickListener().onItemLongClick(goods, row, 0, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button removes the goods, leaving the list empty.
        TestSupport.waitFor(() -> goods.getAdapter().getCount() == 0);

        ((RadioGroup) collection.findViewById(R.id.titleShopCollectionRadio)).check(R.id.titleShopCollectionRadio_dianpu);
        // The list is looked up again inside the wait after the tab switch, rather than reusing
        // the goods list.
        TestSupport.waitFor(() -> {
            ListView shops = (ListView) collection.findViewById(R.id.pullView);
            return shops.getAdapter() != null && shops.getAdapter().getCount() == 1;
        });
        final ListView shops = (ListView) collection.findViewById(R.id.pullView);
        row = shops.getAdapter().getView(0, null, shops);
        assertTrue(shops.getOnItemLongClickListener().onItemLongClick(shops, row, 0, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the shop empties the shops list as well.
        TestSupport.waitFor(() -> shops.getAdapter().getCount() == 0);
    }

    @Test
    public void buyNowAsksForLoginThenOpensTheOrderForm() throws Exception {
        ProductDetailsActivity activity = product("501");
        activity.onBuyNowClick(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without sign-in, buy now asks first, and the dialog's positive button leads to
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        TestSupport.signIn("海边的风", "sea123");
        activity.onBuyNowClick(null);
        Intent intent = nextStarted(activity);
        assertEquals(ShopPayActivity.class.getName(), intent.getComponent().getClassName());
        // Signed in, buy now opens the order form with the product's two shipping methods.
        assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("shippinglist")).size());
        ShopPayActivity form = server.start(ShopPayActivity.class, intent);
        assertEquals("传统桂花糕 500克礼盒", ((TextView) form.findViewById(R.id.buygoods_title)).getText().toString());
        // The form shows the title and the price taken from the product page's extras.
        assertEquals("29.9元", ((TextView) form.findViewById(R.id.buygoods_price)).getText().toString());
    }
}
