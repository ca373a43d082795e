/*
 * Drives the shop's order-detail and refund screens under Robolectric and checks both what they
 * show and what they write to the StandIn rule's store. Each screen is reached the way a user
 * reaches it, from the order list that ShopMyOrderListActivityTest.orders opens. Each test first
 * edits an order in the store's shop_orders array to the status it needs and only then opens the
 * screens, so they read that state. Moves between screens go through next, which asserts the
 * started class and builds that activity from the intent. Dialogs and toasts are read through
 * Robolectric's shadows.
 */
package com.velreto.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.view.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShopMyOrderDetailActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Runs before each test and before any screen is built, so every screen here starts with
        // the account already signed in.
        TestSupport.signIn("海边的风", "sea123");
    }

    /**
     * getJSONObject hands back the store's own object, not a copy. Puts on it change what the
     * screens read later, and later reads see what the screens wrote. The list shows the two
     * seeded orders in reverse, so order(0) is row 1 and order(1) is row 0.
     */
    private JSONObject order(int index) throws Exception {
        return server.store.getJSONArray("shop_orders").getJSONObject(index);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as not shown.
     */
    private boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The screen the last start of the activity opens, built from its intent. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be taken once only. The waits elsewhere use peekNextStartedActivity so that the
        // intent stays queued for this call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the screen visible, so the screen begins
        // its own loading as it does in the app.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The shipped order's screen, as a tap on its row in 我的订单 opens it; with its tracking. */
    private ShopMyOrderDetailActivity detail(int row) throws Exception {
        final ShopMyOrderListActivity list = ShopMyOrderListActivityTest.orders(server);
        // The click goes to the row's list_item_frame rather than to the row view, and getView
        // with null convertView and parent builds a fresh row for it.
        ShopMyOrderListActivityTest.rows(list).getView(row, null, null)
                .findViewById(R.id.list_item_frame).performClick();
        // The detail screen is not started within the click itself, so the test waits for the
        // intent and only peeks at it, leaving it for next.
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        final ShopMyOrderDetailActivity detail = next(list, ShopMyOrderDetailActivity.class);
        // The tracking list turning visible marks that the order and its tracking have both
        // arrived; reading the views earlier would find them empty.
        TestSupport.waitFor(() -> shown(detail, R.id.kuaidi_listview));
        return detail;
    }

    @Test
    public void detailShowsStatusAndTracking() throws Exception {
        // Status 30 with an invoice number and a ship time is the shipped case. The screen then
        // shows the shipped text, three tracking entries and only the receive and refund buttons.
        order(0).put("status", "30").put("invoice_no", "SF1000000001").put("ship_time", "1401760000");
        ShopMyOrderDetailActivity detail = detail(1);
        assertEquals("订单号：201406020001", text(detail, R.id.order_sn));
        assertEquals("已发货，待收货", text(detail, R.id.order_status));
        ViewGroup trail = (ViewGroup) detail.findViewById(R.id.kuaidi_listview);
        // Each tracking entry is a child view of kuaidi_listview, so the child count is the number
        // of entries and child 0 is the first one listed.
        assertEquals(3, trail.getChildCount());
        assertEquals("烟台市芝罘区派件员正在派件",
                ((TextView) trail.getChildAt(0).findViewById(R.id.kuaidi_context)).getText().toString());
        assertTrue(shown(detail, R.id.btn_shouhuo) && shown(detail, R.id.btn_tuikuan));
        assertTrue(!shown(detail, R.id.btn_jixu) && !shown(detail, R.id.btn_quxiao));
    }

    @Test
    public void aPaidOrderIsReceivedReviewedAndRefundedWithTwoPhotos() throws Exception {
        // The payment service is not rebuilt: the test marks the order paid, the seller ships it.
        order(1).put("status", "30").put("invoice_no", "SF2000000002").put("ship_time", "1402000000");
        // Row 0 is order(1), the order marked shipped just above.
        final ShopMyOrderDetailActivity detail = detail(0);

        detail.findViewById(R.id.btn_shouhuo).performClick();
        // Receiving asks for confirmation first; the dialog's ok button sends the request that
        // moves the status from 30 to 31.
        ShadowDialog.getLatestDialog().findViewById(R.id.pchange_edittext_dialog_btnok).performClick();
        TestSupport.waitFor(() -> "已确认收货".equals(text(detail, R.id.order_status)));
        assertEquals("31", order(1).getString("status"));
        // At 31 the refund button stays and the receive button is gone.
        assertTrue(shown(detail, R.id.btn_tuikuan) && !shown(detail, R.id.btn_shouhuo));

        final View goods = ((ViewGroup) detail.findViewById(R.id.goods_info_layout_show)).getChildAt(0);
        goods.findViewById(R.id.btn_pinglun).performClick();
        // The intent is peeked before next takes it, because receiveResult below needs the same
        // intent the detail screen used to start the review.
        Intent reviewIntent = shadowOf(detail).peekNextStartedActivity();
        ShopFoodsPingLunActivity review = next(detail, ShopFoodsPingLunActivity.class);
        ((EditText) review.findViewById(R.id.comment)).setText("桂花味很足");
        review.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(review::isFinishing);
        // The review finishes with RESULT_OK, and the first goods item in the store now has
        // evaluation 3.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals("3", order(1).getJSONArray("goods_list").getJSONObject(0).getString("evaluation"));
        // The review and detail screens are built separately here, so the result is handed back to
        // the detail screen by hand. After that, the item's btn_item3 turns GONE.
        shadowOf(detail).receiveResult(reviewIntent, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> ((ViewGroup) detail.findViewById(R.id.goods_info_layout_show))
                .getChildAt(0).findViewById(R.id.btn_item3).getVisibility() == View.GONE);

        detail.findViewById(R.id.btn_tuikuan).performClick();
        ShopMyOrderTuiKuanActivity refund = next(detail, ShopMyOrderTuiKuanActivity.class);
        // Each call reads the grid's last cell, the add cell, afresh, so the two photos land in
        // cells 0 and 1.
        addPhoto(refund);
        addPhoto(refund);
        ((EditText) refund.findViewById(R.id.editText_postcontent)).setText("盒子压坏了");
        refund.findViewById(R.id.submit).performClick();
        // The upload rewrites the photos first; the screen is not drawn again until it is done.
        for (long end = System.currentTimeMillis() + 10000; !"1".equals(order(1).getString("status"))
                && System.currentTimeMillis() < end; ) {
            // Polls the store every 20 ms for up to 10 seconds until the status reads 1. If time
            // runs out the loop ends, and the asserts below fail rather than hang.
            Thread.sleep(20);
        }
        TestSupport.waitFor(refund::isFinishing);
        assertEquals("提交完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1", order(1).getString("status"));
        // Both photos were uploaded with the refund, so refund_pics is 2.
        assertEquals(2, order(1).getInt("refund_pics"));
    }

    /** Picks a picture from the gallery and passes it through the filter screen. */
    private void addPhoto(ShopMyOrderTuiKuanActivity refund) throws Exception {
        GridView grid = (GridView) refund.findViewById(R.id.addpic);
        // The grid's last cell is the add cell, so with n photos there are n+1 cells and last
        // equals n. The same number names this photo's file, e.g. photo0.png and then photo1.png.
        int last = grid.getAdapter().getCount() - 1;
        grid.getAdapter().getView(last, null, grid).findViewById(R.id.item).performClick();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the source dialog is the gallery choice; it starts the pick intent that is
        // taken just below.
        shadowOf(source).clickOnItem(1);
        Intent pick = shadowOf(refund).getNextStartedActivity();
        File photo = new File(refund.getFilesDir(), "photo" + last + ".png");
        // Copies the placeholder.png test resource to a real file so the screen can read it
        // through a file Uri. Files.copy throws if the target exists, which the per-photo name
        // avoids within one test.
        Files.copy(getClass().getClassLoader().getResourceAsStream("placeholder.png"), photo.toPath());
        shadowOf(refund).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After a pick, the screen sends the image through ArtFilterActivity, asserted next.
        Intent filter = shadowOf(refund).getNextStartedActivity();
        assertEquals("com.velreto.view.forum.ArtFilterActivity", filter.getComponent().getClassName());
        // Answering the filter with RESULT_OK and no data is what adds the photo to the grid.
        shadowOf(refund).receiveResult(filter, Activity.RESULT_OK, null);
        // One photo more than before, plus the add cell.
        assertEquals(last + 2, grid.getAdapter().getCount());
    }

    @Test
    public void aRefundWithoutPhotosNeedsItsText() throws Exception {
        // Status 30 is enough for the list row to offer refund; no invoice is needed on this path.
        order(0).put("status", "30");
        ShopMyOrderListActivity list = ShopMyOrderListActivityTest.orders(server);
        // Row 1 is order(0), and its refund button opens the refund screen straight from the list.
        ShopMyOrderListActivityTest.rows(list).getView(1, null, null).findViewById(R.id.btn_tuikuan)
                .performClick();
        final ShopMyOrderTuiKuanActivity refund = next(list, ShopMyOrderTuiKuanActivity.class);
        assertEquals("订单号：201406020001", text(refund, R.id.order_sn));
        refund.findViewById(R.id.submit).performClick();
        // An empty text is refused with a toast, and the screen stays open.
        assertEquals("亲，还没有写退款内容哦~", ShadowToast.getTextOfLatestToast());
        StringBuilder tooLong = new StringBuilder();
        // 201 characters is one over the 200 limit, the shortest text that is refused.
        for (int i = 0; i < 201; i++) {
            tooLong.append("坏");
        }
        EditText content = (EditText) refund.findViewById(R.id.editText_postcontent);
        content.setText(tooLong);
        refund.findViewById(R.id.submit).performClick();
        assertEquals("亲，退款申请内容不能超过200字", ShadowToast.getTextOfLatestToast());
        content.setText("少发了一盒");
        refund.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(refund::isFinishing);
        // With no photos, the refund still goes through: status 1, refund_pics 0 and the text
        // stored as refund_remark.
        assertEquals("1", order(0).getString("status"));
        assertEquals(0, order(0).getInt("refund_pics"));
        assertEquals("少发了一盒", order(0).getString("refund_remark"));
    }
}
