/*
 * Shows one shop order from the MyOrderInfoDto passed in the intent extra "data" and offers the
 * actions its status allows. onCreate binds every view, initInfoFrameData fills the order fields,
 * action buttons and goods rows, and refreshKuaiDiData loads shipment tracking on a background
 * task. onclickQuXiao, onclickShouHuo and any RESULT_OK return for request code 11 end in
 * refreshData, whose OrderDetailTask refetches the order, replaces the shared data field and
 * reruns both rendering steps. Every renderer and click handler reads data, so it must be set
 * before any of them runs.
 */
package com.velreto.view.shop;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.KuaiDiDto;
import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.dto.shop.MyOrderInfoDto.MyOrderInfoGoodsDto;
import com.velreto.service.PayService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.BaseShopActivity;

import java.util.ArrayList;

/**
 * Uses mProgressDialog, imageDownloadLocation, mDBService, showProgressDialog and
 * dismissProgressDialog without declaring them in this class.
 */
public class ShopMyOrderDetailActivity extends BaseShopActivity {
	/**
	 * Current order: starts as the intent extra and is replaced by each non-null OrderDetailTask
	 * result, so handlers act on the latest fetched copy.
	 */
	private MyOrderInfoDto data;

	private TextView btn_quxiao;
	private TextView btn_tuikuan;
	private TextView btn_shouhuo;
	private TextView btn_jixu;

	/**
	 * Collapsible order section whose visibility onClickGoodsOrderBtn flips.
	 */
	private LinearLayout goods_order_layout_canhidden; // 订单信息
	private TextView goods_order_layout_btn_arraw;
	private TextView goods_order_layout_btn_text;

	/**
	 * Holds every goods row after the first; onClickGoodsInfoBtn shows or hides it.
	 */
	private LinearLayout goods_info_layout_canhidden; // 商品信息
	private TextView goods_info_layout_btn_text;
	private TextView goods_info_layout_btn_arraw;
	private LinearLayout goods_info_layout_btn;
	/**
	 * Holds only the first goods row, which stays visible whatever the collapse state.
	 */
	private LinearLayout goods_info_layout_show;

	/**
	 * Filled with one inflated row per tracking entry by refreshKuaiDiDataView.
	 */
	private LinearLayout kuaidi_listview;
	private TextView invoice_no;
	private TextView order_no_track;
	/**
	 * Visible only between the tracking task's onPreExecute and onPostExecute.
	 */
	private LinearLayout progress_layout;

	private TextView order_sn; // 订单号 SN
	private TextView order_count;
	private TextView order_status;
	private TextView order_amount;
	private TextView order_address;
	private TextView buyer_name;
	private TextView add_time; // 下单时间
	private TextView ship_time; // 发货时间
	private TextView shipping_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_myorder_detail_layout);

		goods_info_layout_show = (LinearLayout) this
				.findViewById(R.id.goods_info_layout_show);
		goods_info_layout_canhidden = (LinearLayout) this
				.findViewById(R.id.goods_info_layout_canhidden);
		// The extra must be a MyOrderInfoDto, since every method below dereferences this field.
		data = (MyOrderInfoDto) this.getIntent().getSerializableExtra("data");

		goods_order_layout_canhidden = (LinearLayout) this
				.findViewById(R.id.goods_order_layout_canhidden);
		goods_order_layout_btn_arraw = (TextView) this
				.findViewById(R.id.goods_order_layout_btn_arraw);
		goods_order_layout_btn_text = (TextView) this
				.findViewById(R.id.goods_order_layout_btn_text);

		goods_info_layout_btn_text = (TextView) this
				.findViewById(R.id.goods_info_layout_btn_text);
		goods_info_layout_btn_arraw = (TextView) this
				.findViewById(R.id.goods_info_layout_btn_arraw);
		goods_info_layout_btn = (LinearLayout) this
				.findViewById(R.id.goods_info_layout_btn);

		this.findViewById(R.id.titleName).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.titleName)).setText("订单明细");

		// 快递控件
		kuaidi_listview = (LinearLayout) this.findViewById(R.id.kuaidi_listview);
		invoice_no = (TextView) this.findViewById(R.id.invoice_no);
		order_no_track = (TextView) this.findViewById(R.id.order_no_track);
		progress_layout = (LinearLayout) this.findViewById(R.id.progress_layout);
		// 按钮控件
		btn_tuikuan = (TextView) findViewById(R.id.btn_tuikuan);
		btn_shouhuo = (TextView) findViewById(R.id.btn_shouhuo);
		btn_jixu = (TextView) findViewById(R.id.btn_jixu);
		btn_quxiao = (TextView) this.findViewById(R.id.btn_quxiao);
		// 订单信息
		order_sn = (TextView) this.findViewById(R.id.order_sn);
		order_count = (TextView) this.findViewById(R.id.order_count);
		order_status = (TextView) this.findViewById(R.id.order_status);
		order_amount = (TextView) this.findViewById(R.id.order_amount);
		order_address = (TextView) this.findViewById(R.id.order_address);
		buyer_name = (TextView) this.findViewById(R.id.buyer_name);
		add_time = (TextView) this.findViewById(R.id.add_time);
		ship_time = (TextView) this.findViewById(R.id.ship_time);
		shipping_name = (TextView) this.findViewById(R.id.shipping_name);

		// Runs only after all views above are bound, because initInfoFrameData and the tracking
		// task write into them.
		this.initInfoFrameData();
		// The shipping name is later mapped to a carrier code in the local database; the invoice
		// number is the tracking number.
		this.refreshKuaiDiData(data.getOrder_extm().getShipping_name(),
				data.getInvoice_no());
	}

	protected boolean isHiddenBackBtn() {
		return false;
	}

	/**
	 * Builds one row per goods item, putting the first in goods_info_layout_show and the rest in
	 * the collapsible layout.
	 */
	private void initGoodsData() {
		ArrayList<MyOrderInfoGoodsDto> goods_list = data.getGoods_list();
		// A null or empty list returns early and leaves any rows from an earlier render in place.
		if (goods_list != null && goods_list.size() > 0) {
			goods_info_layout_show.removeAllViews();
			goods_info_layout_canhidden.removeAllViews();
			// With one item there is nothing to expand, so the expand button is hidden.
			if (goods_list.size() == 1) {
				goods_info_layout_btn.setVisibility(View.GONE);
			}else {
				goods_info_layout_btn.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < goods_list.size(); i++) {
				MyOrderInfoGoodsDto myOrderInfoGoodsDto = goods_list.get(i);
				View itemView = this.getLayoutInflater().inflate(R.layout.shop_myorder_detail_layout_goods_item, null);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.shop_myorder_detail_layout_goods_item_img);
				TextView singleprice = (TextView) itemView.findViewById(R.id.shop_myorder_detail_layout_goods_item_singleprice);
				TextView quantity = (TextView) itemView.findViewById(R.id.shop_myorder_detail_layout_goods_item_quantity);
				TextView  name = (TextView) itemView.findViewById(R.id.shop_myorder_detail_layout_goods_item_name);
				LinearLayout btn_item3 = (LinearLayout) itemView.findViewById(R.id.btn_item3);
				btn_item3.setVisibility(View.GONE);
				Button btn_pinglun = (Button) itemView.findViewById(R.id.btn_pinglun);
				// onclickPingLun reads this tag to know which item's button was pressed.
				btn_pinglun.setTag(myOrderInfoGoodsDto); // 设置tag
				// The per-item button row shows only when the order status is "40" or "31" and the
				// item's evaluation is "0"; for example status "31" with evaluation "1" keeps it
				// hidden.
				if("40".equals(data.getStatus())||"31".equals(data.getStatus())){
					if("0".equals(myOrderInfoGoodsDto.getEvaluation())){
						btn_item3.setVisibility(View.VISIBLE);
					}else{
						btn_item3.setVisibility(View.GONE);
					}
				}else{
					btn_item3.setVisibility(View.GONE);
				}
				// 初始化内容
				this.imageDownloadLocation.download(myOrderInfoGoodsDto.getGoods_image(), imageView);
				name.setText(myOrderInfoGoodsDto.getGoods_name());
				singleprice.setText("￥" + myOrderInfoGoodsDto.getPrice());
				quantity.setText(myOrderInfoGoodsDto.getQuantity()+ "件");

				// The first row starts the list, so its top divider is hidden; later rows keep
				// theirs as separators.
				if (i == 0) {
					itemView.findViewById(R.id.item_top_line).setVisibility(View.GONE);
					goods_info_layout_show.addView(itemView);
				} else {
					itemView.findViewById(R.id.item_top_line).setVisibility(View.VISIBLE);
					goods_info_layout_canhidden.addView(itemView);
				}
			}
		}

	}
	/**退款申请*/
	public void onclickTuikuan(View v){
		// Shares request code 11 with onclickPingLun; onActivityResult reloads the order when
		// either returns RESULT_OK.
		Intent intent  = new Intent(this,ShopMyOrderTuiKuanActivity.class);
		intent.putExtra("order_id", data.getOrder_id());
		intent.putExtra("order_sn", data.getOrder_sn());
		startActivityForResult(intent, 11);
	}
	/** 订单评论 */
	public void onclickPingLun(View v){
		Intent intent  = new Intent(this,ShopFoodsPingLunActivity.class);
		intent.putExtra("order_id", data.getOrder_id());
		// The tag was set per row in initGoodsData, so the evaluated item is the one whose button
		// was clicked.
		MyOrderInfoGoodsDto tag = (MyOrderInfoGoodsDto) v.getTag();
		intent.putExtra("data", tag);
		startActivityForResult(intent, 11);
	}

	/** 取消订单 */
	public void onclickQuXiao(View v) {
		final Dialog dialog = new Dialog(this, R.style.theme_dialog_alert);
		dialog.setContentView(R.layout.shop_layout_quxiaoorder_dialog);
		dialog.setCancelable(true);

		// Read later on the background thread, so the text sent is whatever is in the box when the
		// request runs.
		final EditText remark = (EditText) dialog.findViewById(R.id.edittext);

		dialog.findViewById(R.id.pchange_edittext_dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.pchange_edittext_dialog_btnok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On success the dialog is dismissed and the order reloaded; on failure it stays
				// open with the typed remark so the user can try again.
				new AsyncTask<String, String, Boolean>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						mProgressDialog.show();
					}
					@Override
					protected Boolean doInBackground(String... params) {
						String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
						String username = UserManager.sharedUserManager(getApplicationContext()).getUserName();
						return PayService.postQuXiaoOrder(data.getOrder_id(), userid,username,remark.getText().toString());
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						mProgressDialog.dismiss();
						if (result) {
							Toast.makeText(ShopMyOrderDetailActivity.this,
									"操作成功", Toast.LENGTH_SHORT).show();
							refreshData();
							dialog.dismiss();
						} else {
							Toast.makeText(ShopMyOrderDetailActivity.this,
									"操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
		});
		dialog.show();
	}

	/** 继续支付 */
	public void onclickJiXu(View view) {
		// Asks the server for payment data for this order and hands it to a web page.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String orderid = data.getOrder_id();// 订单ID
				String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
				return PayService.postPayOrderAgain(orderid, userid);
			}
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}
			@Override
			protected void onPostExecute(String result) {
				dismissProgressDialog();
				// A non-null result is passed as REQUEST_DATA with URL_TYPE "loadData"; null shows
				// the network error toast instead.
				if (result != null) {
					Intent i = new Intent(ShopMyOrderDetailActivity.this,WebBrowserActivity.class);
					i.putExtra("publicName", "订单支付");
					i.putExtra("URL_TYPE","loadData");
					i.putExtra("REQUEST_DATA",result);
					startActivity(i);
				} else {
					Toast.makeText(ShopMyOrderDetailActivity.this,
							"网络异常请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	/** 确认收货 */
	public void onclickShouHuo(View view) {
		final Dialog dialog = new Dialog(this, R.style.theme_dialog_alert);
		dialog.setContentView(R.layout.shop_layout_shouhuo_dialog);
		dialog.setCancelable(true);

		dialog.findViewById(R.id.pchange_edittext_dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.pchange_edittext_dialog_btnok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closed before the request starts, unlike the dialog in onclickQuXiao, so a
				// failure leaves only the toast and the user must reopen it.
				dialog.dismiss();
				new AsyncTask<String, String, Boolean>() {
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						mProgressDialog.show();
					}
					
					@Override
					protected Boolean doInBackground(String... params) {
						String orderid = data.getOrder_id();
						String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
						String username = UserManager.sharedUserManager(getApplicationContext()).getUserName();
						return PayService.postShouHuo(orderid, userid, username);
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						mProgressDialog.dismiss();
						if(result){
							Toast.makeText(ShopMyOrderDetailActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
							// Reloading updates the status text, buttons and tracking to match the
							// server.
							refreshData();
						}else{
							Toast.makeText(ShopMyOrderDetailActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
		});
		dialog.show();
	}

	/** 初始化订单基本信息 */
	private void initInfoFrameData() {
		order_sn.setText("订单号：" + data.getOrder_sn());
		order_count.setText("共" + data.getAll_quantity() + "件");
		// 初始化订单状态
		String statusString = PayService.getStatusString(data.getStatus());
		order_status.setText(statusString);
		// Status strings containing "待" get one text color and all others a second one.
		if (statusString.contains("待")) {
			order_status.setTextColor(Color.parseColor("#ffec6941"));
		} else {
			order_status.setTextColor(Color.parseColor("#ff000000"));
		}
		order_amount.setText("￥" + data.getOrder_amount());
		order_address.setText(data.getOrder_extm().getRegion_name() + " "	+ data.getOrder_extm().getAddress());
		buyer_name.setText(data.getOrder_extm().getConsignee() + "   "	+ data.getOrder_extm().getPhone_mob());
		String invoiceNo = data.getInvoice_no();
		// The literal text "null", as well as empty input, is shown as a blank line.
		if (TextUtils.isEmpty(invoiceNo) || "null".equals(invoiceNo.trim())) {
			invoice_no.setText("");
		} else {
			invoice_no.setText("订单号：" + data.getInvoice_no());
		}
		String addtime = data.getAdd_time();
		// Null, blank or "0" means no time was recorded, so the field is left empty.
		if (addtime == null || "".equals(addtime.trim())	|| "0".equals(addtime.trim())) {
			add_time.setText("");
		} else {
			try {
				// Appending "000" multiplies the parsed value by 1000, for example "1500" becomes
				// 1500000; non-numeric text throws and leaves the field blank.
				add_time.setText(PrettyDateFormat.format2DateTimeString(Long.parseLong(addtime + "000")));
			} catch (Exception e) {
				add_time.setText("");
				e.printStackTrace();
			}
		}
		String shiptime = data.getShip_time();
		if (shiptime == null || "".equals(shiptime.trim())	|| "0".equals(shiptime.trim())) {
			ship_time.setText("");
		} else {
			try {
				ship_time.setText(PrettyDateFormat.format2DateTimeString(Long.parseLong(shiptime + "000")));
			} catch (Exception e) {
				ship_time.setText("");
			}
		}
		shipping_name.setText(data.getOrder_extm().getShipping_name());

		// 初始化按钮状态与商品列表
		initButtonShowOrHidden(data);
		this.initGoodsData();
	}

	/**
	 * 按钮显示与隐藏
	 */
	public void initButtonShowOrHidden(MyOrderInfoDto myOrderDto) {
		// Everything is hidden first so that a reload after a status change does not leave buttons
		// from the old status visible.
		btn_tuikuan.setVisibility(View.GONE);
		btn_shouhuo.setVisibility(View.GONE);
		btn_jixu.setVisibility(View.GONE);
		btn_quxiao.setVisibility(View.GONE);

		// Only STATUS_WILL_PAY, STATUS_SHIPPING and STATUS_RECEIVED make buttons visible; the
		// other branches, and any unmatched status, keep all four hidden.
		if (MyOrderInfoDto.STATUS_WILL_PAY.equals(myOrderDto.getStatus())) {
			// 待付款
			btn_quxiao.setVisibility(View.VISIBLE);
			btn_jixu.setVisibility(View.VISIBLE);
			btn_quxiao.setTag(myOrderDto);
			btn_jixu.setTag(myOrderDto);

		} else if (MyOrderInfoDto.STATUS_WILL_SHIPPING.equals(myOrderDto.getStatus())) {
			// 待发货
		} else if (MyOrderInfoDto.STATUS_SHIPPING.equals(myOrderDto.getStatus())) {
			// 待收货 快递信息、确认收货、申请退货
			btn_tuikuan.setVisibility(View.VISIBLE);
			btn_shouhuo.setVisibility(View.VISIBLE);
			btn_tuikuan.setTag(myOrderDto);
			btn_shouhuo.setTag(myOrderDto);
		} else if (MyOrderInfoDto.STATUS_RECEIVED.equals(myOrderDto.getStatus())) {
			// 已收货,申请退款
			btn_tuikuan.setVisibility(View.VISIBLE);
			btn_tuikuan.setTag(myOrderDto);
		} else if (MyOrderInfoDto.STATUS_WILL_CHARGEBACK.equals(myOrderDto.getStatus())) {
			// 退款中,等待后台下一步操作
		} else if (MyOrderInfoDto.STATUS_WILL_CHECK.equals(myOrderDto.getStatus())) {
			// 订单待验
		} else if (MyOrderInfoDto.STATUS_SUCCEED.equals(myOrderDto.getStatus())) {
			// 成功
		} else if (MyOrderInfoDto.STATUS_CANCELED.equals(myOrderDto.getStatus())) {
			// 已取消
		} else if (MyOrderInfoDto.STATUS_CHARGEBACKED.equals(myOrderDto.getStatus())) {
			// 已退款
		} else if (MyOrderInfoDto.STATUS_CHARGEBACK_REJECT.equals(myOrderDto.getStatus())) {
			// 拒绝申请
		}
	}

	/**
	 * 点击订单更多按钮
	 */
	public void onClickGoodsOrderBtn(View view) {
		// Toggles the section and swaps the label and arrow text to match its new state.
		if (goods_order_layout_canhidden.getVisibility() == View.VISIBLE) {
			goods_order_layout_canhidden.setVisibility(View.GONE);
			goods_order_layout_btn_text.setText("展开");
			goods_order_layout_btn_arraw.setText("▼");
		} else {
			goods_order_layout_canhidden.setVisibility(View.VISIBLE);
			goods_order_layout_btn_text.setText("收起");
			goods_order_layout_btn_arraw.setText("▲");
		}

	}

	/**
	 * 点击商品更多按钮
	 */
	public void onClickGoodsInfoBtn(View view) {
		if (goods_info_layout_canhidden.getVisibility() == View.VISIBLE) {
			goods_info_layout_canhidden.setVisibility(View.GONE);
			// Counts only the hidden goods: with 4 items the first stays shown and the label reads
			// "其他3件商品". The collapsed label is set only here, so its first text comes from the
			// layout.
			int size = data.getGoods_list().size()-1;
			goods_info_layout_btn_text.setText("其他"+size+"件商品");
			goods_info_layout_btn_arraw.setText("▼");
		} else {
			goods_info_layout_canhidden.setVisibility(View.VISIBLE);
			goods_info_layout_btn_text.setText("收起");
			goods_info_layout_btn_arraw.setText("▲");
		}
	}

	/******* 快递信息 *********/
	private void refreshKuaiDiDataView(ArrayList<KuaiDiDto> list) {
		// A null or empty list returns early without clearing earlier rows.
		if (list != null && list.size() > 0) {
			kuaidi_listview.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				View itemView = this.getLayoutInflater().inflate(R.layout.kuaidi_layout_item, null);
				View line_circle = itemView.findViewById(R.id.line_circle);
				TextView kuaidi_context = (TextView) itemView.findViewById(R.id.kuaidi_context);
				TextView kuaidi_time = (TextView) itemView.findViewById(R.id.kuaidi_time);

				// The first entry gets kuaidi_circle_first and one text color; every later entry
				// gets kuaidi_circle_second and another.
				if (i == 0) {
					line_circle.setBackgroundResource(R.drawable.kuaidi_circle_first);
					kuaidi_context.setTextColor(Color.parseColor("#FF000000"));
					kuaidi_time.setTextColor(Color.parseColor("#FF000000"));
				} else {
					line_circle.setBackgroundResource(R.drawable.kuaidi_circle_second);
					kuaidi_context.setTextColor(Color.parseColor("#FFb6b6b6"));
					kuaidi_time.setTextColor(Color.parseColor("#FFb6b6b6"));
				}
				KuaiDiDto kuaiDiDto = list.get(i);
				kuaidi_context.setText(kuaiDiDto.getContext());
				kuaidi_time.setText(kuaiDiDto.getTime());

				kuaidi_listview.addView(itemView);
			}
		}
	}

	/**
	 * Looks up the carrier code for kd_name in the local database, then fetches tracking entries
	 * for kd_post with it, toggling the progress, list and "no tracking" views around the request.
	 */
	public void refreshKuaiDiData(final String kd_name, final String kd_post) {
		new AsyncTask<String, String, ArrayList<KuaiDiDto>>() {

			@Override
			protected void onPreExecute() {
				// 显示加载进度，隐藏快递信息
				progress_layout.setVisibility(View.VISIBLE);
				order_no_track.setVisibility(View.GONE);
				kuaidi_listview.setVisibility(View.GONE);
			}

			@Override
			protected ArrayList<KuaiDiDto> doInBackground(String... params) {
				// If either value is null or empty, nothing is queried and null falls through to
				// the "no tracking" view.
				if (kd_post != null && !kd_post.equals("") && kd_name != null
						&& !kd_name.equals("")) {
					// 先查询kd_code

					String kd_code = null;
					SQLiteDatabase readableDatabase = null;
					Cursor cursor = null;
					try {
						// The vnews_kuaidi table maps a shipping name to the code the tracking
						// request needs.
						readableDatabase = mDBService.getReadableDatabase();
						cursor = readableDatabase
								.rawQuery(
										"select kd_code from vnews_kuaidi where kd_name=?",
										new String[] { kd_name });
						// With no matching row the cursor has no first row, getString throws, the
						// catch swallows it and kd_code stays null.
						cursor.moveToFirst();
						kd_code = cursor.getString(0);

					} catch (Exception e2) {
						e2.printStackTrace();
					} finally {
						// Each close sits in its own try so that a failure on one still lets the
						// other run.
						try {
							cursor.close();
						} catch (Exception e) {
						}
						try {
							readableDatabase.close();
						} catch (Exception e) {
						}
					}
					// The network request runs only when a code was found; otherwise null is
					// returned.
					if (kd_code != null) {
						return ShopStreetService.getKuaiDiData(
								kd_code, kd_post);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<KuaiDiDto> result) {
				// 隐藏加载进度，有数据则显示快递信息，否则显示无跟踪信息提示
				progress_layout.setVisibility(View.GONE);
				// On null or empty results the list stays hidden from onPreExecute and only
				// order_no_track is shown.
				if (result != null && result.size() > 0) {
					kuaidi_listview.setVisibility(View.VISIBLE);
					refreshKuaiDiDataView(result);
				} else {
					order_no_track.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	/********** 订单详情刷新 ****************/
	private void refreshData() {
		// Uses the current order's id, so repeated reloads keep fetching the same order.
		new OrderDetailTask().execute(data.getOrder_id());
	}

	/**
	 * Refetches the order by id for the current user and rerenders the screen with the result.
	 */
	class OrderDetailTask extends AsyncTask<String, String, MyOrderInfoDto> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected MyOrderInfoDto doInBackground(String... params) {
			String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
			String orderid = params[0];
			return ShopStreetService.getMyOrderInfo(uid, orderid);
		}
		@Override
		protected void onPostExecute(MyOrderInfoDto result) {
			try {
				mProgressDialog.cancel();
				// A null result keeps the previous data and views; the progress dialog is
				// cancelled either way.
				if(result!= null){
					data = result;
					initInfoFrameData();
					// data is replaced before rendering, so both steps read the new order.
					refreshKuaiDiData(data.getOrder_extm().getShipping_name(), data.getInvoice_no());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 11 with RESULT_OK reloads; cancelled or other results leave the screen
		// unchanged.
		if(requestCode==11 && resultCode==RESULT_OK){
			this.refreshData(); // 刷新数据
		}
	}
	
	/**
	 * 重新请求数据
	 * @param view
	 */
	public void onReloaddata(View view) {
		// Reloads the order the same way a successful action does.
		refreshData();
	}
}
