/*
 * Walks the car street screens. It covers the channel's category list, a category's shop list, 4S
 * and car-wash shops with their contacts and context menus, and car details with pictures,
 * parameters, collecting and sharing. It also covers paging of a shop's goods and promotions, and
 * a promotion's web pages whose script calls comment, share and open pictures. Most screens are
 * opened through the rule's start with the intent the previous screen fired, read back by
 * nextStarted, so each step checks both what was launched and what the next screen shows. Script
 * calls run through fromScript on a thread of their own, and the main looper is then drained so
 * their posted work runs.
 */
package com.velreto.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.hyhy.comet.message.chat.ConversationDto;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velreto.TestSupport;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.DBService;
import com.velreto.service.ShopStreetService;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.SimpleTitleListActivityTest;
import com.velreto.view.R;
import com.velreto.view.WeiBoMessageSendActivity;
import com.velreto.view.forum.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CarsStreetTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    /**
     * Polls until the activity has started something, and checks the target class when one is
     * given; null is passed for intents such as a dial, which the tests check by their data
     * instead.
     */
    private static Intent nextStarted(Activity activity, Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (screen != null) {
            assertEquals(screen.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /**
     * The shop's detail is fetched here, on the test thread, through CarsStreetService and passed
     * as the _data extra along with street_type.
     */
    private CarsShopActivity shop(String storeId, String type) {
        return server.start(CarsShopActivity.class, new Intent().putExtra("street_type", type)
                .putExtra("_data", CarsStreetService.getShopDto(storeId, null, type)));
    }

    /**
     * Unwraps a list with headers or footers, so counts and getView positions are those of the
     * screen's own rows.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills the content field of the latest AlertDialog and confirms it, as a user typing a
     * comment would.
     */
    private static void dialogText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A call of the page's script, made on a thread of its own as the JS bridge makes it. */
    private static void fromScript(Runnable call) throws Exception {
        // Joining before idling ensures everything the call posted to the main looper is queued
        // before it runs.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChannelTabOpensTheStreetWhoseCategoriesListTheirShopsOrANotice() throws Exception {
        ShopStreetActivity street = server.start(ShopStreetActivity.class,
                SimpleTitleListActivityTest.channelIntent("商业街"));
        final ListView cates = (ListView) street.findViewById(R.id.shopstreet_list);
        // The categories arrive asynchronously; four are expected.
        TestSupport.waitFor(() -> cates.getCount() == 4);
        // Category 3 has no shop list: it shows a notice dialog whose OK button closes it without
        // starting anything.
        cates.performItemClick(null, 3, 3);
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.pchange_alert_dialog_btnok).performClick();
        assertFalse(notice.isShowing());
        assertNull(shadowOf(street).getNextStartedActivity());

        cates.performItemClick(null, 1, 1);
        CarsListActivity cars = server.start(CarsListActivity.class,
                nextStarted(street, CarsListActivity.class));
        assertEquals("洗车美容", text(cars, R.id.titleName));
        ListView shops = (ListView) cars.findViewById(R.id.cars_list);
        assertEquals(1, shops.getCount());
        shops.performItemClick(null, 0, 0);
        ShopDetailDto shop = (ShopDetailDto) nextStarted(cars, CarsShopActivity.class)
                .getSerializableExtra("_data");
        assertEquals("蓝波洗车行", shop.getHeader().getStorename());

        // Back on the street asks for confirmation in a dialog rather than finishing at once.
        street.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(street.isFinishing());
    }

    @Test
    public void aFourSShopsSalesContactsDialAndChatOnceLoggedIn() throws Exception {
        CarsShopActivity shop = shop("2001", "car4s");
        assertEquals("金牌销售", text(shop, R.id.shop_detail_owner_tv));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_detail_share_tv).getVisibility());
        shop.findViewById(R.id.shop_detail_share_tv).performClick();
        // Signed out, the 4S share button starts login for a result with request code 200.
        assertEquals(200, shadowOf(shop).getNextStartedActivityForResult().requestCode);
        nextStarted(shop, LoginActivity.class);

        shop.findViewById(R.id.shop_detail_owner_tv).performClick();
        ContactListActivity contacts = server.start(ContactListActivity.class,
                nextStarted(shop, ContactListActivity.class));
        assertEquals("金牌销售", text(contacts, R.id.titleName));
        ListView list = (ListView) contacts.findViewById(R.id.listview);
        View first = list.getChildAt(0);
        assertEquals("销售顾问 老城南",
                ((TextView) first.findViewById(R.id.tv_contact_list_position)).getText().toString());
        first.findViewById(R.id.btn_contact_list_tel).performClick();
        // Dialing needs no login and has no component, hence the null screen class.
        assertEquals("tel:13800000001", nextStarted(contacts, null).getDataString());
        first.findViewById(R.id.btn_contact_list_pm).performClick();
        // The message button asks for login first; after signIn the same button opens a chat whose
        // target is the contact's uid, 1002.
        nextStarted(contacts, LoginActivity.class);

        TestSupport.signIn("海边的风", "sea123");
        first.findViewById(R.id.btn_contact_list_pm).performClick();
        ConversationDto chat = (ConversationDto) nextStarted(contacts, ChatActivity.class)
                .getSerializableExtra("conversation");
        assertEquals(1002, chat.getTargetId());
    }

    @Test
    public void aCarWashShopTalksToItsOwnerAndHasNoEnquiry() throws Exception {
        CarsShopActivity shop = shop("2003", "carwash");
        assertEquals("联系店主", text(shop, R.id.shop_detail_owner_tv));
        assertEquals(View.GONE, shop.findViewById(R.id.shop_detail_share_tv).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.line2).getVisibility());
        View owner = shop.findViewById(R.id.shop_detail_owner_tv);
        owner.performClick();
        // The owner's options are a context menu built here by hand so that items can be picked by
        // id: 2 dials the shop's phone, and 1 leads to login while signed out.
        ContextMenuBuilder menu = new ContextMenuBuilder(shop);
        owner.createContextMenu(menu);
        menu.performIdentifierAction(2, 0);
        assertEquals("tel:0535-66002003", nextStarted(shop, null).getDataString());
        menu.performIdentifierAction(1, 0);
        nextStarted(shop, LoginActivity.class);
    }

    @Test
    public void aCarShowsPicturesAndParametersAndIsCollectedWithItsShop() throws Exception {
        CarsShopActivity shop = shop("2001", "car4s");
        ListView grid = (ListView) shop.findViewById(R.id.listview);
        rows(grid).getView(0, null, grid).findViewById(R.id.clickitem1).performClick();
        ActivityController<CarDetailsActivity> controller = Robolectric.buildActivity(
                CarDetailsActivity.class, nextStarted(shop, CarDetailsActivity.class)).setup();
        // 100 ms of main-looper time lets anything the screen scheduled for that span run before
        // its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CarDetailsActivity car = controller.get();
        assertEquals("速腾 1.6L 手动舒适型", text(car, R.id.tvGoodsName));
        assertEquals("￥129800", text(car, R.id.tvBestPrice));
        // For this 4S car the bottom bar stays hidden; the car-wash service in the next test shows
        // it.
        assertEquals(View.GONE, car.findViewById(R.id.bottombar).getVisibility());
        ViewPager banner = (ViewPager) car.findViewById(R.id.product_details_banner_viewpager);
        assertEquals(2, banner.getAdapter().getCount());
        ((RadioButton) car.findViewById(R.id.rb_preference)).setChecked(true);
        // Checking the preference tab leaves 3 rows here, the first being the displacement.
        ViewGroup prefs = (ViewGroup) car.findViewById(R.id.ll_prefs_content);
        assertEquals(3, prefs.getChildCount());
        assertEquals("排量：1.6L", ((TextView) prefs.getChildAt(0)).getText().toString());

        assertTrue(car.findViewById(R.id.cbCollect).isShown());
        car.findViewById(R.id.cbCollect).performClick();
        shop.findViewById(R.id.shop_detail_collect_tv).performClick();
        TestSupport.waitFor(() -> "已收藏此店铺".equals(ShadowToast.getTextOfLatestToast()));
        DBService db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());
        // Both the car and its shop are stored with the shop's street type, car4s.
        assertEquals("car4s", ShopStreetService.getCollectionProduct(db).get(0).getType());
        assertEquals("car4s", ShopStreetService.getCollectionShopList(db).getStorelist().get(0).getType());

        car.onClickShare(null);
        // Item 0 of the share list goes to WeiBoMessageSendActivity with the car's text as the
        // content extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("速腾 1.6L 速腾 1.6L 手动舒适型 ", nextStarted(car, WeiBoMessageSendActivity.class)
                .getStringExtra("_HYHY_SINAWEIBO_CONTENT"));
        // Once the screen is left, its banner turns no more.
        controller.pause().stop().destroy();
        // Four seconds of looper time with no page change shows that the banner no longer turns
        // after destroy.
        int page = banner.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(page, banner.getCurrentItem());
    }

    @Test
    public void aCarWashServiceDialsItsOwnerAndEntersItsShop() throws Exception {
        CarDetailsActivity car = server.start(CarDetailsActivity.class, new Intent()
                .putExtra("carInfo", CarsStreetService.getCarDetailInfoDto("604", "carwash")));
        assertEquals(View.VISIBLE, car.findViewById(R.id.bottombar).getVisibility());
        ContextMenuBuilder menu = new ContextMenuBuilder(car);
        car.findViewById(R.id.btnContact).createContextMenu(menu);
        menu.performIdentifierAction(2, 0);
        assertEquals("tel:0535-66002003", nextStarted(car, null).getDataString());

        car.onEnterShopClick(null);
        // The first enter starts the shop screen with its detail.
        Intent intent = nextStarted(car, CarsShopActivity.class);
        assertEquals("蓝波洗车行",
                ((ShopDetailDto) intent.getSerializableExtra("_data")).getHeader().getStorename());
        // With a shop screen open, entering brings it back rather than an empty new one.
        server.start(CarsShopActivity.class, intent);
        car.onEnterShopClick(null);
        intent = nextStarted(car, CarsShopActivity.class);
        // Once a shop screen exists, the enter intent carries no detail and only brings that
        // screen forward.
        assertNull(intent.getSerializableExtra("_data"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Should that open a new screen, it has no shop and loads nothing.
        server.start(CarsShopActivity.class, intent).findViewById(R.id.reloadbutton).performClick();
    }

    @Test
    public void aCarShopLoadsEachPageOnceAndAgainAfterAFailedLoad() throws Exception {
        // Hands the car goods table and a way to open a fresh 4S shop to the shared paging check.
        ShopStreetTest.pagesEachOnceAndAgainAfterAFailure(server.store.getJSONArray("car_goods"),
                () -> shop("2001", "car4s"), 6);
    }

    private CarsActivitysListActivity promotions() throws Exception {
        CarsShopActivity shop = shop("2001", "car4s");
        assertEquals("国庆购车送保养", text(shop, R.id.textView_all_value));
        shop.findViewById(R.id.textView_all_frame).performClick();
        return server.start(CarsActivitysListActivity.class,
                nextStarted(shop, CarsActivitysListActivity.class));
    }

    @Test
    public void promotionsPageByTheirLastId() throws Exception {
        CarsActivitysListActivity list = promotions();
        final ListView rows = (ListView) list.findViewById(R.id.listView);
        // 10 promotions plus a footer row at index 10 that offers the next 10.
        assertEquals(11, rows(rows).getCount());
        View footer = rows(rows).getView(10, null, rows);
        TextView more = (TextView) footer.findViewById(R.id.textView);
        assertEquals("显示下10条", more.getText().toString());
        rows.performItemClick(footer, 11, 0);
        rows.performItemClick(footer, 11, 0); // a second tap while the page loads asks for nothing
        TestSupport.waitFor(() -> rows(rows).getCount() == 12);
        TextView last = (TextView) rows(rows).getView(10, null, rows).findViewById(R.id.tvItemTitle);
        // The second page adds one promotion, which takes index 10, ahead of the footer.
        assertEquals("海岸大众促销第1期", last.getText().toString());
        rows.performItemClick(footer, 12, 0);
        // A further tap finds nothing more, says so in a toast and leaves 12 rows.
        TestSupport.waitFor(() -> "没有更多的数据了~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, rows(rows).getCount());
        rows.performItemClick(footer, 12, 0);
        // The footer view fetched earlier changes its text, so the adapter hands back the same
        // footer view each time.
        assertEquals("没有更多数据了", more.getText().toString());
    }

    /**
     * Opens the first promotion (9111), whose comments end with the script call given, and
     * pages to the next (9110), preloaded, whose comments (2 and 1) paging loads.
     */
    private CarsActivitysContentActivity firstPromotionThenNext(String firstEnds) throws Exception {
        CarsActivitysListActivity list = promotions();
        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.performItemClick(rows(rows).getView(0, null, rows), 1, 0);
        final CarsActivitysContentActivity promotion = server.start(
                CarsActivitysContentActivity.class,
                nextStarted(list, CarsActivitysContentActivity.class));
        final ViewPager pager = (ViewPager) promotion.findViewById(R.id.awesomepager);
        // Two pages are loaded: the opened promotion and the next.
        TestSupport.waitFor(() -> pager.getChildCount() == 2);
        WebView first = (WebView) pager.getChildAt(1); // each page goes in at index 0
        // The last URL loaded on a page is the script call made once its comments are shown; with
        // no comments it is javascript:addtitle(), and with more than ten it is
        // javascript:showmore().
        TestSupport.waitFor(() -> firstEnds.equals(shadowOf(first).getLastLoadedUrl()));
        pager.setCurrentItem(1);
        // lastCommentId ends at the last comment loaded, 1 for the next promotion's comments 2 and
        // 1.
        TestSupport.waitFor(() -> "1".equals(promotion.lastCommentId));
        return promotion;
    }

    @Test
    public void aPromotionPagesToTheNextWithItsCommentsAndTakesCommentsAfterLogin() throws Exception {
        // The first has no comments.
        final CarsActivitysContentActivity promotion = firstPromotionThenNext("javascript:addtitle()");

        promotion.OnClickMenu(promotion.findViewById(R.id.menu1));
        ShadowActivity.IntentForResult login = shadowOf(promotion).getNextStartedActivityForResult();
        // Commenting while signed out asks for login with request code 0 and tags the request with
        // the screen's name.
        assertEquals(0, login.requestCode);
        assertEquals("CarsActivitysContentActivity", login.intent.getStringExtra("type"));
        TestSupport.signIn("海边的风", "sea123");
        // Delivering RESULT_OK after signing in brings up the comment dialog that dialogText then
        // fills.
        shadowOf(promotion).receiveResult(login.intent, Activity.RESULT_OK, null);
        dialogText("什么时候截止？");
        final JSONArray comments = server.store.getJSONArray("car_comments");
        // The 2 stored comments plus the new one.
        TestSupport.waitFor(() -> comments.length() == 3);
        // The script's reply call opens a reply dialog for user 1002.
        fromScript(() -> promotion.reContent("1002", "老城南", "上周去看过，优惠是真的。"));
        dialogText("谢谢");
        TestSupport.waitFor(() -> comments.length() == 4);
        JSONObject reply = comments.getJSONObject(3);
        // The reply goes to the promotion shown, 9110, not the one first opened, and records both
        // the name replied to and the sender, 1001.
        assertEquals("9110", reply.getString("articleid"));
        assertEquals("老城南", reply.getString("replyuname"));
        assertEquals("1001", reply.getString("uid"));
    }

    @Test
    public void aPromotionsScriptOpensItsPicturesSharesAndPagesItsOwnComments() throws Exception {
        // The opened promotion 9111 gets eleven comments (3 to 13): ten show, "more" brings 3.
        JSONArray comments = server.store.getJSONArray("car_comments");
        for (int id = 3; id <= 13; id++) {
            // Each copy is parsed from comment 0's text, so it is a separate object that takes a
            // new id and article.
            comments.put(new JSONObject(comments.getJSONObject(0).toString())
                    .put("commentid", id).put("articleid", "9111"));
        }
        final CarsActivitysContentActivity promotion = firstPromotionThenNext("javascript:showmore()");
        ((ViewPager) promotion.findViewById(R.id.awesomepager)).setCurrentItem(0);
        fromScript(promotion::more);
        // Ten of the eleven, 13 down to 4, were shown first; more loads the last one, id 3.
        TestSupport.waitFor(() -> "3".equals(promotion.lastCommentId));

        // Counting sent messages before sharing tells this share apart from earlier ones in the
        // list.
        final int sent = WXAPIFactory.sent.size();
        fromScript(promotion::webshareweixin);
        TestSupport.waitFor(() -> WXAPIFactory.sent.size() == sent + 1);
        // The shared title is that of page 0, the promotion first opened.
        assertEquals("海岸大众促销第11期", WXAPIFactory.sent.get(sent).message.title);
        fromScript(() -> promotion.setImgSrc("b.jpg", new String[] { "a.jpg", "b.jpg" }));
        // The viewer opens at 1, the index of b.jpg in the array passed with it.
        assertEquals(1, nextStarted(promotion, ImageViewShow.class).getIntExtra("id", -1));
    }
}
