/*
 * Exercises the wallet flow: the wallet tab lists prize groups, a prize opens
 * WalletContentActivity with its page and comments, exchanges go through PriceExchangeActivity,
 * and signing in and sharing add credits. The helpers chain the screens. walletTab waits for the
 * list adapter, openPrize clicks a child row and builds the detail screen from the intent that
 * nextStarted captured, and exchange fills in and submits the form. Results are read from the UI,
 * from toasts, from the shared DBService config and from the rule's store, which holds what the
 * app sent.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.DuijiangGroupDto;
import com.velreto.service.DBService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    private DBService db;
    /**
     * Shared with nextStarted so that a test can hand the last started intent back through
     * receiveResult, as the comment test does after its login.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // The shared DBService instance lets the test read config values that screens write, such
        // as the coin balance after an exchange.
        db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());
    }

    /** Waits for the next screen that the app starts and returns its intent. */
    private Intent nextStarted(Class<? extends Activity> screen) throws Exception {
        // getNextStartedActivity removes what it returns, so each call waits for a new start. The
        // class check then fails at once if a different screen opened.
        TestSupport.waitFor(() -> (started = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        // This overload trims the row text, so surrounding spaces in a list row do not affect
        // matches. The activity overload compares text as it is.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /** The wallet tab of the main screen, once its prize list has come in. */
    private WalletListActivity walletTab() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Selecting the tab by tag makes the tab host create the wallet activity in its local
        // activity manager, which is where the current activity is read from.
        main.getTabHost().setCurrentTabByTag(MainTabActivity.TAB_WALLET);
        WalletListActivity wallet = (WalletListActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        final ExpandableListView list = (ExpandableListView) wallet.findViewById(R.id.listView);
        // A null adapter means the prize list has not been shown yet, so waitFor polls until it is
        // set.
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        return wallet;
    }

    /** Taps a prize of the wallet list and opens the detail screen it starts. */
    private WalletContentActivity openPrize(WalletListActivity wallet, int group, int child)
            throws Exception {
        ExpandableListView list = (ExpandableListView) wallet.findViewById(R.id.listView);
        // The adapter builds the child view so the click has a row even if none is on screen. The
        // click position is the flat position of the packed child position; for example, group 0,
        // child 0 maps past the group header to flat position 1 when the group is expanded.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        WalletContentActivity prize = Robolectric.buildActivity(WalletContentActivity.class,
                nextStarted(WalletContentActivity.class)).setup().get();
        // One second of main-looper time lets posted and delayed work of the detail screen run
        // before callers inspect its page or comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return prize;
    }

    private static String page(WalletContentActivity prize) {
        ViewGroup parts = (ViewGroup) prize.findViewById(R.id.linearLayout);
        WebView first = (WebView) parts.getChildAt(0).findViewById(R.id.webView);
        // The prize page is the first child of the layout, and its HTML is read from the last
        // loadDataWithBaseURL call. The call fails if the page was loaded by URL instead.
        return shadowOf(first).getLastLoadDataWithBaseURL().data;
    }

    /** Writes the text into the open comment dialog and confirms it. */
    private static void writeComment(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        // The positive button runs the dialog's handler. Idling the main looper then lets anything
        // it posted, such as the refusal toast, happen before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastComment() throws Exception {
        JSONArray comments = server.store.getJSONArray("prizecomments");
        // New comments are appended to the store's array, so its last entry is the one most
        // recently sent.
        return comments.getJSONObject(comments.length() - 1);
    }

    @Test
    public void theWalletTabListsThePrizeGroups() throws Exception {
        ExpandableListView list = (ExpandableListView) walletTab().findViewById(R.id.listView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The group and child indexes below follow the rule's prize data, so changing that data
        // shifts every index in these assertions.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("实物奖品", ((DuijiangGroupDto) adapter.getGroup(0)).getNodeName());
        assertEquals(2, adapter.getChildrenCount(0));
        View row = adapter.getChildView(1, 0, false, null, list);
        assertEquals("电影兑换券", text(row, R.id.itemName));
        assertEquals("80 金币", text(row, R.id.itemjinbi));
        assertEquals("数量：0", text(row, R.id.itemtime));
    }

    @Test
    public void aPrizeOpensAndTakesCommentsRepliesAndMorePages() throws Exception {
        WalletListActivity wallet = walletTab();
        final WalletContentActivity prize = openPrize(wallet, 0, 0);
        assertEquals("兑奖", text(prize, R.id.tvItemTitle));
        assertTrue(page(prize).contains("印有老城地图的竹骨折扇"));
        assertEquals(View.VISIBLE, prize.findViewById(R.id.exchange).getVisibility());
        // The comments come ten at a time, newest first.
        TestSupport.waitFor(() -> "2".equals(prize.lastCommentId));
        assertEquals("javascript:showmore()", shadowOf(prize.commentsWebView).getLastLoadedUrl());
        // The first page ends at comment 2 and the second brings only comment 1. After that,
        // hiddenmore hides the button and a third call only shows the no-more toast.
        prize.more();
        assertEquals("1", prize.lastCommentId);
        assertEquals("javascript:hiddenmore()", shadowOf(prize.commentsWebView).getLastLoadedUrl());
        prize.more();
        assertEquals("没有更多评论了!", ShadowToast.getTextOfLatestToast());
        // Commenting asks for a login first; an empty comment is refused.
        prize.findViewById(R.id.comment).performClick();
        nextStarted(LoginActivity.class);
        TestSupport.signIn("海边的风", "sea123");
        // The prize screen gets RESULT_OK for the login intent kept in started, as if the login
        // screen had returned. That lets it carry on to the comment dialog for the user that
        // signIn set.
        shadowOf(prize).receiveResult(started, Activity.RESULT_OK, new Intent());
        // A lone space is refused like empty text, so the check ignores whitespace. The comment
        // button is clicked again to get a fresh dialog.
        writeComment(" ");
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        prize.findViewById(R.id.comment).performClick();
        writeComment("扇面很雅致");
        TestSupport.waitFor(() -> lastComment().getString("content").equals("扇面很雅致"));
        // The new comment is added to the open comments page by a javascript addComment call,
        // starting with 1001 and the writer's name, not by reloading the page.
        TestSupport.waitFor(() -> shadowOf(prize.commentsWebView).getLastLoadedUrl()
                .startsWith("javascript:addComment('1001','海边的风'"));
        // A reply quotes the comment and its writer, as the comments page hands them over.
        prize.reContent("1002", "还能再兑一把吗", "老城南");
        writeComment("可以的");
        TestSupport.waitFor(() -> lastComment().getString("content").equals("可以的"));
        assertEquals("老城南", lastComment().getString("replyuname"));
        assertEquals("还能再兑一把吗", lastComment().getString("replymsg"));
        // Opened again, the prize comes from the local cache.
        assertTrue(page(openPrize(wallet, 0, 0)).contains("印有老城地图的竹骨折扇"));
    }

    @Test
    public void anExchangeIsRefusedOnShortCoinsAndTakesThemOtherwise() throws Exception {
        WalletContentActivity prize = openPrize(walletTab(), 0, 0);
        prize.findViewById(R.id.exchange).performClick();
        nextStarted(LoginActivity.class);
        TestSupport.signIn("老城南", "south456");
        // An empty phone field is refused on the form with a toast, and the form stays open for
        // the next try.
        PriceExchangeActivity refused = exchange(prize, "李四", "", "城南路1号");
        assertEquals("请填写完整的联系信息", ShadowToast.getTextOfLatestToast());
        ((EditText) refused.findViewById(R.id.exchange_phone)).setText("13800000000");
        refused.findViewById(R.id.exchange_submit).performClick();
        // With the phone filled in, the request goes out and comes back refused because this user
        // has fewer than the 100 coins needed. The form is not finished.
        TestSupport.waitFor(() -> "金币不足，无法兑换".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        TestSupport.signIn("海边的风", "sea123");
        final PriceExchangeActivity done = exchange(prize, "张三", "13900000000", "海边路2号");
        // The reply arrives asynchronously, so the test waits for the form to finish before
        // reading the success toast.
        TestSupport.waitFor(done::isFinishing);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // The second user pays 100 coins and 20 remain in the local config, so they had 120. The
        // prize's stock in the store drops by one, from 20 to 19.
        assertEquals("20", db.getConfigItem("extcredits2"));
        assertEquals("19", server.store.getJSONArray("prizes").getJSONObject(0).getString("number"));
    }

    /** Starts the exchange form from the prize screen and sends it with these details. */
    private PriceExchangeActivity exchange(WalletContentActivity prize, String name, String phone,
            String address) throws Exception {
        prize.findViewById(R.id.exchange).performClick();
        // The form is built from the intent the prize screen started, so it shows that prize's
        // title and its 100-coin price.
        PriceExchangeActivity form = Robolectric.buildActivity(PriceExchangeActivity.class,
                nextStarted(PriceExchangeActivity.class)).setup().get();
        assertEquals("城市地图折扇", text(form, R.id.exchange_title));
        assertEquals("所需金币：100", text(form, R.id.exchange_prize));
        ((EditText) form.findViewById(R.id.exchange_realname)).setText(name);
        ((EditText) form.findViewById(R.id.exchange_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.exchange_address)).setText(address);
        form.findViewById(R.id.exchange_submit).performClick();
        return form;
    }

    @Test
    public void signingInPaysOnceADay() throws Exception {
        WalletListActivity wallet = walletTab();
        wallet.findViewById(R.id.walletsingin).performClick();
        // When signed out, the sign-in button opens LoginActivity with type WalletListActivity,
        // which marks the screen that asked.
        assertEquals("WalletListActivity", nextStarted(LoginActivity.class).getStringExtra("type"));
        TestSupport.signIn("海边的风", "sea123");
        wallet.findViewById(R.id.walletsingin).performClick();
        // The reward is read through TestSupport.creditToast, not the plain latest toast.
        TestSupport.waitFor(() -> "每日签到成功  金币增加   +5  成长增加   +1".equals(TestSupport.creditToast()));
        wallet.findViewById(R.id.walletsingin).performClick();
        TestSupport.waitFor(() -> "亲！您已经签过到了哦！".equals(ShadowToast.getTextOfLatestToast()));
        // The user starts at 120 coins, the first sign-in adds 5 to make 125, and the repeated
        // sign-in adds nothing.
        assertEquals("125", server.store.getJSONArray("users").getJSONObject(0).getString("extcredits2"));
    }

    @Test
    public void sharingAPrizeEarnsTheShareCredits() throws Exception {
        TestSupport.signIn("海边的风", "sea123");
        WalletContentActivity prize = openPrize(walletTab(), 0, 0);
        assertEquals(View.VISIBLE, prize.findViewById(R.id.jinbishow).getVisibility());
        prize.findViewById(R.id.sharemoments).performClick();
        TestSupport.waitFor(() -> "分享到微信朋友圈成功  金币增加   +6  成长增加   +2".equals(TestSupport.creditToast()));
        // 126 is the same 120-coin start plus the 6 coins for the share.
        assertEquals("126", server.store.getJSONArray("users").getJSONObject(0)
                .getString("extcredits2"));
    }

    @Test
    public void theEarnCoinsPageShowsItsText() throws Exception {
        walletTab().findViewById(R.id.wallethow).performClick();
        WalletEarnActivity earn = Robolectric.buildActivity(WalletEarnActivity.class,
                nextStarted(WalletEarnActivity.class)).setup().get();
        assertEquals("赚金币", text(earn, R.id.tvItemTitle));
        WebView page = (WebView) earn.findViewById(R.id.wallettab_earn_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("每日签到"));
    }

    @Test
    public void theOffersListOpensAnOffer() throws Exception {
        TehuiListActivity offers = Robolectric.buildActivity(TehuiListActivity.class,
                SimpleTitleListActivityTest.channelIntent("特惠中心")).setup().get();
        final ExpandableListView list = (ExpandableListView) offers.findViewById(R.id.tehui_listview);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, list);
        assertTrue(text(row, R.id.title).endsWith("老街茶馆"));
        // The row's inner click target opens the offer with shareType tehui, and a list click on
        // the row itself must do the same.
        row.findViewById(R.id.rl_item_onclicktarget).performClick();
        Intent opened = nextStarted(WalletContentActivity.class);
        assertEquals("tehui", opened.getStringExtra("shareType"));
        WalletContentActivity offer = Robolectric.buildActivity(WalletContentActivity.class,
                opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("餐饮美食", text(offer, R.id.tvItemTitle));
        assertTrue(page(offer).contains("老街茶馆全场八折"));
        // Offers use the prize screen but hide its exchange button.
        assertEquals(View.GONE, offer.findViewById(R.id.exchange).getVisibility());
        list.performItemClick(row, 1, 0); // the row itself, as a list's selection opens it
        assertEquals("tehui", nextStarted(WalletContentActivity.class).getStringExtra("shareType"));
    }
}
