/*
 * Shows one unpaid order and lets the user pay for it or cancel it. onCreate turns the "data"
 * extra into detailDto through ShopStreetService.getMyOrderInfo and fills the header texts and one
 * goods row. onclickJiXu asks PayService for payment data, hands it to WebBrowserActivity and
 * closes this screen. onclickQuXiao collects a remark in a dialog, posts the cancellation and
 * closes on success. Both actions read detailDto and treat a null one as a failed request.
 */
package com.velreto.view.shop;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.service.PayService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.BaseShopActivity;

import java.util.ArrayList;

/**
 * 待支付的页面
 * 
 */
public class WillPayOrderActivity extends BaseShopActivity {

	/**
	 * Filled once in onCreate and not changed afterwards.
	 */
	private TextView order_sn, order_count, order_amount, consignee,
			shipping_name;

	private LinearLayout shop_items;

	private TextView order_address;

	private MyOrderInfoDto detailDto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_willpayorder_layout);

		TextView titleName = (TextView) findViewById(R.id.titleName);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText("订单支付");

		// The "data" extra is a String that getMyOrderInfo turns into the order. If that returns
		// null, none of the fields below are filled, and paying or cancelling fails.
		String detailDtoStr = (String) getIntent().getSerializableExtra("data");
		detailDto = ShopStreetService.getMyOrderInfo(detailDtoStr);
		order_sn = (TextView) findViewById(R.id.order_sn);
		order_count = (TextView) findViewById(R.id.order_count);
		order_amount = (TextView) findViewById(R.id.order_amount);
		order_address = (TextView) findViewById(R.id.order_address);
		consignee = (TextView) findViewById(R.id.consignee);
		shipping_name = (TextView) findViewById(R.id.shipping_name);
		shop_items = (LinearLayout) findViewById(R.id.shop_items);
		if (detailDto != null) {
			order_sn.setText("订单号：" + detailDto.getOrder_sn());
			// all_quantity feeds both the count text and the amount summary, so the two always
			// show the same number.
			order_count.setText("共" + detailDto.getAll_quantity() + "件");
			order_amount.setText("共计" + detailDto.getAll_quantity()
					+ "件商品,￥" + detailDto.getOrder_amount() + "元");
			order_address
					.setText("收货地址：" + detailDto.getOrder_extm().getAddress());

			// The fee suffix is added only when the fee is non-blank: a fee of "8" gives the
			// shipping name followed by "(运费：￥8)", while null or "  " adds nothing.
			String fee = detailDto.getOrder_extm().getShipping_fee();
			String shippingFeeStr = "";
			if (fee != null && !"".equals(fee.trim())) {
				shippingFeeStr = "(运费：￥" + fee + ")";
			}
			consignee.setText("收货人：" + detailDto.getOrder_extm().getConsignee());
			shipping_name.setText(detailDto.getOrder_extm().getShipping_name()
					+ shippingFeeStr);

			ArrayList<MyOrderInfoDto.MyOrderInfoGoodsDto> goods_list = detailDto
					.getGoods_list();
			// Only goods_list.get(0) is rendered; an order with three goods still shows a single
			// row.
			if (goods_list != null && goods_list.size() > 0) {
				MyOrderInfoDto.MyOrderInfoGoodsDto myOrderInfoGoodsDto = goods_list.get(0);
				View itemView = getLayoutInflater().inflate(
						R.layout.shop_wilpayorder_layout_foods_item, null);
				TextView goods_name = (TextView) itemView
						.findViewById(R.id.goods_name);
				TextView goods_quantity = (TextView) itemView
						.findViewById(R.id.goods_quantity);
				TextView goods_price = (TextView) itemView
						.findViewById(R.id.goods_price);
				ImageView imageView = (ImageView) itemView
						.findViewById(R.id.shop_myorder_detail_layout_goods_item_img);
				imageDownloadLocation.download(
						myOrderInfoGoodsDto.getGoods_image(), imageView);
				goods_name.setText(myOrderInfoGoodsDto.getGoods_name());
				goods_quantity.setText("x " + myOrderInfoGoodsDto.getQuantity());
				goods_price.setText("￥" + myOrderInfoGoodsDto.getPrice());
				shop_items.addView(itemView);

			}
		}

	}

	/**
	 * 继续支付
	 * 
	 * @param view
	 */
	public void onclickJiXu(final View view) {
		// The button stays disabled while the request runs, which blocks repeat submissions;
		// onPostExecute enables it again on both success and failure.
		view.setEnabled(false);
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Without an order there is nothing to pay, as if the request had failed.
				if (detailDto == null)
					return null;
				String orderid = detailDto.getOrder_id();
				String userid = UserManager.sharedUserManager(
						getApplicationContext()).getUid();
				// The returned string is passed to the web view as REQUEST_DATA with URL_TYPE
				// "loadData"; a null return shows the network toast.
				return PayService.postPayOrderAgain(orderid, userid);
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			protected void onPostExecute(String result) {
				dismissProgressDialog();
				if (result != null) {
					Intent i = new Intent(WillPayOrderActivity.this,
							WebBrowserActivity.class);
					i.putExtra("publicName", "订单支付");
					i.putExtra("URL_TYPE", "loadData");
					i.putExtra("REQUEST_DATA", result);
					startActivity(i);

					// Finishing after the web view starts means Back from the payment page skips
					// this order screen.
					finish();
				} else {
					Toast.makeText(WillPayOrderActivity.this, "网络异常请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
				view.setEnabled(true);
			};
		}.execute();

	}

	/**
	 * 取消订单
	 * 
	 * @param btn
	 */
	public void onclickQuXiao(View btn) {
		final Dialog dialog = new Dialog(WillPayOrderActivity.this,
				R.style.theme_dialog_alert);
		// The close button dismisses the dialog without sending anything; only the OK button sends
		// a request.
		dialog.setContentView(R.layout.shop_layout_quxiaoorder_dialog);
		dialog.setCancelable(true);
		final EditText remark = (EditText) dialog
				.findViewById(R.id.edittext);
		dialog.findViewById(R.id.pchange_edittext_dialog_close)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.pchange_edittext_dialog_btnok)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AsyncTask<String, String, Boolean>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								mProgressDialog.show();
							}

							@Override
							protected Boolean doInBackground(String... params) {
								if (detailDto == null)
									return false;
								String userid = UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUid();
								String username = UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUserName();
								// The remark text is sent as entered and may be empty.
								return PayService.postQuXiaoOrder(detailDto.getOrder_id(), userid,
										username, remark.getText().toString());
							}

							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								mProgressDialog.dismiss();
								// On failure the dialog stays open, so the user can edit the
								// remark and try again; on success the dialog and the activity
								// both close.
								if (result) {
									dialog.dismiss();
									Toast.makeText(WillPayOrderActivity.this,
											"操作成功", Toast.LENGTH_SHORT).show();
									finish();

								} else {
									Toast.makeText(WillPayOrderActivity.this,
											"操作失败", Toast.LENGTH_SHORT).show();
								}

							}
						}.execute();
					}
				});
		dialog.show();
	}

	/**
	 * Returns false, whereas ShopStreetActivity returns true.
	 */
	protected boolean isHiddenBackBtn() {
		return false;
	}
}
