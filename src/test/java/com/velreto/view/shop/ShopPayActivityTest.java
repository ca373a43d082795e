/*
 * Tests the order form of a direct purchase and the unpaid-order summary that follows it. open
 * builds the form with the extras the product page sends and waits for its region to load. edit
 * fills one field through its edit dialog, and submit presses the submit button. One test walks
 * the form's checks in order, where each refusal is a toast, and then checks that the accepted
 * contact fields come back on a new form. The other places an order, then pays and cancels it from
 * WillPayOrderActivity, checking shop_orders in the store after each step.
 */
package com.velreto.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.service.DBService;
import com.velreto.service.PayService;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopPayActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    private DBService db;

    @Before
    public void setUp() throws Exception {
        // The app's shared DBService, where the second test writes the contact fields the form
        // then opens with.
        db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());
    }

    /** The order form as the product page's "buy now" opens it. */
    private ShopPayActivity open() throws Exception {
        // The shipping list extra is built by PayService.getShippingList for store 1002, as the
        // form expects it from the product page.
        final ShopPayActivity form = Robolectric.buildActivity(ShopPayActivity.class, new Intent()
                .putExtra("storeid", "1002").putExtra("goodsid", "501")
                .putExtra("goodsname", "传统桂花糕 500克礼盒").putExtra("price_pro", "29.9")
                .putExtra("shippinglist", PayService.getShippingList("1002"))).setup().get();
        // The city field filling in marks the end of the form's region load; working on the form
        // before that would find the region empty.
        TestSupport.waitFor(() -> "烟台市".equals(text(form, R.id.pay_region_city)));
        return form;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void edit(ShopPayActivity form, int frame, String value) {
        form.findViewById(frame).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pchange_edittext_dialog_edit)).setText(value);
        // The dialog's ok button checks the value there and then, so a bad value shows its toast
        // at once, before any submit.
        dialog.findViewById(R.id.pchange_edittext_dialog_btnok).performClick();
    }

    private static void submit(ShopPayActivity form) {
        form.findViewById(R.id.buygoods_submit).performClick();
    }

    @Test
    public void eachMissingOrMalformedFieldIsRefusedAndTheGoodOnesRemembered() throws Exception {
        ShopPayActivity form = open();
        submit(form);
        // Sign-in is checked first; without it, submit stops before any field is looked at.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        TestSupport.signIn("海边的风", "sea123");
        submit(form);
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_name_frame, "Lin");
        // A name that is not Chinese is refused as it is entered.
        assertEquals("姓名只能是中文", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_name_frame, "林海");
        // Once a name is accepted, the frame's right-hand label switches to the text for changing
        // the name.
        assertEquals("更改姓名", text(form, R.id.buygoods_name_right));
        submit(form);
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_phone_frame, "1380000");
        // Seven digits are refused, because the phone must have 11.
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_phone_frame, "13800000001");
        submit(form);
        assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_address_frame, "南大街");
        // Three characters are refused; the address accepted next has 11, one over the minimum of
        // 10.
        assertEquals("地址不能少于10个字", ShadowToast.getTextOfLatestToast());
        edit(form, R.id.buygoods_address_frame, "南大街一百二十号三单元");
        ((EditText) form.findViewById(R.id.buygoods_num_edit)).setText("");
        submit(form);
        // With the quantity field cleared, the quantity check is the one that fires.
        assertEquals("请填写购买数量", ShadowToast.getTextOfLatestToast());

        // the order goes no further without a shipping method or an area
        ((EditText) form.findViewById(R.id.buygoods_num_edit)).setText("1");
        submit(form);
        // With every field valid, submit asks for confirmation. The shipping and area checks come
        // only after ok, which is why the toast is awaited.
        ShadowDialog.getLatestDialog().findViewById(R.id.pchange_alert_dialog_btnok).performClick();
        TestSupport.waitFor(() -> "请选择收货方式".equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.pay_shipping).performClick();
        // Picking item 0 of the shipping list leaves only the area missing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        submit(form);
        ShadowDialog.getLatestDialog().findViewById(R.id.pchange_alert_dialog_btnok).performClick();
        TestSupport.waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
        // Still just the two seeded orders; none of the refused submits added one.
        assertEquals(2, server.store.getJSONArray("shop_orders").length());

        ShopPayActivity again = open();
        // A new form shows the name, phone and address accepted earlier, even though no order was
        // placed.
        assertEquals("林海", text(again, R.id.buygoods_name_value));
        assertEquals("13800000001", text(again, R.id.buygoods_phone_value));
        assertEquals("南大街一百二十号三单元", text(again, R.id.buygoods_address_value));
    }

    @Test
    public void submitsAndShowsTheUnpaidOrderWithPayAndCancel() throws Exception {
        TestSupport.signIn("海边的风", "sea123");
        db.addConfigItem("c_truename", "林海");
        db.addConfigItem("c_phone", "13800000001");
        // Writing the contact fields straight into DBService opens the form with them filled, so
        // only quantity, shipping and area need setting.
        db.addConfigItem("c_address", "南大街一百二十号三单元");
        final ShopPayActivity form = open();
        ((EditText) form.findViewById(R.id.buygoods_num_edit)).setText("2");
        form.findViewById(R.id.pay_shipping).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        form.findViewById(R.id.pay_region_city).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 of the city list sets the area shown in pay_region_area.
        assertEquals("环翠区", text(form, R.id.pay_region_area));
        submit(form);
        ShadowDialog.getLatestDialog().findViewById(R.id.pchange_alert_dialog_btnok).performClick();
        TestSupport.waitFor(form::isFinishing);

        // Index 2 is the new order, after the two seeded ones.
        JSONObject order = server.store.getJSONArray("shop_orders").getJSONObject(2);
        assertEquals("11", order.getString("status"));
        // 2 × 29.9 = 59.8, plus the shipping fee of 8 for the method chosen, gives 67.8.
        assertEquals("67.8", order.getString("order_amount"));
        // region_name joins the chosen city and area.
        assertEquals("威海市环翠区", order.getJSONObject("order_extm").getString("region_name"));
        // The finished form starts the summary screen, which is built from that same intent.
        Intent summary = shadowOf(form).getNextStartedActivity();
        final WillPayOrderActivity willPay =
                Robolectric.buildActivity(WillPayOrderActivity.class, summary).setup().get();
        assertEquals("订单号：" + order.getString("order_sn"), text(willPay, R.id.order_sn));
        assertEquals("共计2件商品,￥67.8元", text(willPay, R.id.order_amount));
        // The summary shows the chosen shipping method's name and fee.
        assertEquals("顺丰速运(运费：￥8)", text(willPay, R.id.shipping_name));

        willPay.findViewById(R.id.willpay_pay).performClick();
        TestSupport.waitFor(willPay::isFinishing);
        Intent page = shadowOf(willPay).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("REQUEST_DATA").contains("订单未支付"));
        // order is the store's own object, so this read sees any change; paying only opened the
        // page, and the status stays 11.
        assertEquals("11", order.getString("status"));

        // A second summary is built from the same intent to cancel the order that is still unpaid.
        final WillPayOrderActivity again =
                Robolectric.buildActivity(WillPayOrderActivity.class, summary).setup().get();
        again.findViewById(R.id.willpay_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pchange_edittext_dialog_btnok).performClick();
        TestSupport.waitFor(again::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Confirming the cancel dialog moves the status from 11 to 0.
        assertEquals("0", order.getString("status"));
    }
}
