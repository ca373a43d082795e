/*
 * Tests the shop's order list: paging, which action buttons each order status shows, and
 * cancelling an unpaid order. Its static helpers are also used by ShopMyOrderDetailActivityTest.
 * orders reaches the list the way a user does, from the shop street screen, and returns it
 * started. rows unwraps the ListView's adapter so that tests index order rows directly, with the
 * load-more row as the last item.
 */
package com.velreto.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.shop.MyOrderListItemDto;
import com.velreto.view.R;
import com.velreto.view.SimpleTitleListActivityTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopMyOrderListActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Runs before each test and before the list is built, so the list holds the signed-in
        // account's orders.
        TestSupport.signIn("海边的风", "sea123");
    }

    /** The list as a user opens it: 商业街 from the channel tab, then its 我的订单. */
    static ShopMyOrderListActivity orders(TestSupport.StandIn server) throws Exception {
        // The button that opens the list is found by position, as the second child of the shop
        // street list's parent, so a change in that layout's child order breaks this helper.
        ShopStreetActivity street = server.start(ShopStreetActivity.class,
                SimpleTitleListActivityTest.channelIntent("商业街"));
        ((ViewGroup) street.findViewById(R.id.shopstreet_list).getParent()).getChildAt(1)
                .performClick();
        final Intent[] list = new Intent[1];
        // The array cell keeps the intent the lambda takes, because getNextStartedActivity removes
        // it from the queue and a second read would return null.
        TestSupport.waitFor(() -> (list[0] = shadowOf(street).getNextStartedActivity()) != null);
        return server.start(ShopMyOrderListActivity.class, list[0]);
    }

    /** The rows of the orders. */
    static ListAdapter rows(ShopMyOrderListActivity orders) {
        ListView list = (ListView) orders.findViewById(R.id.myorderlist_view);
        // The cast assumes the list has header or footer views, so that ListView wraps its
        // adapter. The wrapped adapter holds the orders plus, in these tests, the load-more row as
        // its last item.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void listsMyOrdersByPage() throws Exception {
        JSONArray orders = server.store.getJSONArray("shop_orders");
        for (int i = 0; i < 21; i++) {
            // Adds 21 copies of order(1) with new ids and order_sn values ending 0 to 20. With the
            // two seeded orders that makes 23, so a page of 20 leaves 3 for the second page.
            orders.put(new JSONObject(orders.getJSONObject(1).toString())
                    .put("order_id", String.valueOf(6000 + i)).put("order_sn", "2014060600" + i));
        }
        final ListAdapter adapter = rows(orders(server));
        // 21 rows are the first 20 orders plus the load-more row at position 20.
        assertEquals(21, adapter.getCount());
        // The last copy added is listed first.
        assertEquals("201406060020", ((MyOrderListItemDto) adapter.getItem(0)).getOrder_sn());
        final TextView more = (TextView) adapter.getView(20, null, null).findViewById(R.id.textView);
        assertEquals("显示下20条", more.getText().toString());
        more.performClick();
        more.performClick(); // a second tap while the page loads asks for nothing
        // 24 rows are all 23 orders plus the load-more row: the second page was added once, not
        // once per tap.
        TestSupport.waitFor(() -> adapter.getCount() == 24);
        // Position 22, the last order, is the seeded order(0).
        assertEquals("201406020001", ((MyOrderListItemDto) adapter.getItem(22)).getOrder_sn());
        more.performClick();
        TestSupport.waitFor(() -> "没有更多数据了".equals(more.getText().toString()));
        // The third tap finds no more orders; only the row's text changes and the count stays 24.
        assertEquals(24, adapter.getCount());
    }

    @Test
    public void eachStatusShowsItsButtons() throws Exception {
        // Each case gives status, evaluation_status and the expected visible buttons, named in the
        // order of names below.
        String[][] cases = { { "11", "0", "quxiao jixu" }, { "20", "0", "" },
                { "30", "0", "tuikuan shouhuo" }, { "31", "0", "tuikuan pinglun" },
                { "31", "1", "tuikuan" }, { "40", "0", "pinglun" }, { "40", "1", "" },
                { "0", "0", "" }, { "1", "0", "" } };
        JSONArray orders = server.store.getJSONArray("shop_orders");
        // Adding the cases in reverse makes row i match cases[i]. The two seeded orders sort after
        // the cases, and the loop never reads them.
        for (int i = cases.length - 1; i >= 0; i--) { // the newest is listed first
            orders.put(new JSONObject(orders.getJSONObject(1).toString())
                    .put("status", cases[i][0]).put("evaluation_status", cases[i][1]));
        }
        ListAdapter adapter = rows(orders(server));
        int[] ids = { R.id.btn_quxiao, R.id.btn_jixu, R.id.btn_tuikuan, R.id.btn_shouhuo,
                R.id.btn_pinglun };
        String[] names = { "quxiao", "jixu", "tuikuan", "shouhuo", "pinglun" };
        for (int i = 0; i < cases.length; i++) {
            View row = adapter.getView(i, null, null);
            StringBuilder shown = new StringBuilder();
            for (int b = 0; b < ids.length; b++) {
                if (row.findViewById(ids[b]).getVisibility() == View.VISIBLE) {
                    // Builds the space-separated names of the VISIBLE buttons in the fixed order
                    // of ids, so the text compares directly with the expected column, with the
                    // status in the failure message.
                    shown.append(shown.length() > 0 ? " " : "").append(names[b]);
                }
            }
            assertEquals("status " + cases[i][0], cases[i][2], shown.toString());
        }
    }

    @Test
    public void cancelsAnUnpaidOrder() throws Exception {
        final ListAdapter adapter = rows(orders(server));
        View row = adapter.getView(0, null, null);
        // Row 0 is order(1) in the store; its cancel button opens a dialog that asks for a reason.
        row.findViewById(R.id.btn_quxiao).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("不想要了");
        dialog.findViewById(R.id.pchange_edittext_dialog_btnok).performClick();
        // Waits for the dialog to close and for the row's item to read status 0, so the list has
        // been refreshed before the toast and the store are checked.
        TestSupport.waitFor(() -> !dialog.isShowing()
                && "0".equals(((MyOrderListItemDto) adapter.getItem(0)).getStatus()));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        JSONObject order = server.store.getJSONArray("shop_orders").getJSONObject(1);
        assertEquals("0", order.getString("status"));
        // The reason typed in the dialog is stored as the order's remark.
        assertEquals("不想要了", order.getString("remark"));

        // the same row again: the order is no longer unpaid, and the dialog stays for a retry
        row.findViewById(R.id.btn_quxiao).performClick();
        final Dialog again = ShadowDialog.getLatestDialog();
        // The row view is the one built before the cancel, so its button still offers cancel even
        // though the order is now 0.
        again.findViewById(R.id.pchange_edittext_dialog_btnok).performClick();
        TestSupport.waitFor(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed cancel leaves the dialog open.
        assertTrue(again.isShowing());
    }
}
