/*
 * Shows the signed-in user's shop orders in a paged pull-to-refresh list and runs per-order
 * actions from buttons in each row. The first page arrives as the "data" intent extra and fills
 * MyOrderListAdapter in onCreate. Later pages come from MyOrderListTask, which sets the shared
 * page, requesting and hasnoMoreData fields; the scroll listener and the footer row read these
 * fields to decide whether to fetch more. Row buttons carry their order DTO as a view tag, and the
 * click handlers read it back to start PayService calls or OrderDetailTask, which opens the order
 * detail screen. A successful cancel or receipt confirmation reloads page one.
 */
package com.velreto.view.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.dto.shop.MyOrderListItemDto;
import com.velreto.service.DBService;
import com.velreto.service.PayService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.widget.PullToRefreshListView;

import java.util.ArrayList;

public class ShopMyOrderListActivity extends BaseShopActivity {
	private PullToRefreshListView pullToRefreshListView;
	private boolean hiddienWIFIMoreData=false;
	/**
	 * Set just after a next-page task is started and cleared at the end of its onPostExecute, so
	 * scrolling or footer clicks during a load cannot queue a second one.
	 */
	private boolean requesting =false;//真否请求网络
	/**
	 * True after a load returned null or an empty list; it stops the scroll listener from fetching
	 * until a refresh, resume, action or footer click resets it.
	 */
	private boolean hasnoMoreData=false;
	protected MyOrderListTask listTask;
	protected OrderDetailTask detailTask;
	/**
	 * A single footer view, inflated once and returned by the adapter for every last position;
	 * MyOrderListTask also writes its end-of-data text.
	 */
	private View footview;
	private MyOrderListAdapter myOrderListAdapter;
	/**
	 * Last page number successfully loaded. ADD requests page+1 and stores it only when that page
	 * had rows; both refresh modes reset it to 1.
	 */
	private int page=1;
	/**
	 * Cleared in onCreate so the onResume that directly follows it skips a fetch, because the
	 * intent already carried the first page; every later resume reloads.
	 */
	private boolean initUpLoad=true;
	protected boolean isHiddenBackBtn() {
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorderlist_layout);
		mDBService=DBService.getSharedDBService(this);
		// The first onResume sees false, sets it back to true, and does not start a request.
		initUpLoad=false;
		//更多加载项
		footview=LayoutInflater.from(this).inflate(R.layout.list_moreitems, null);
		pullToRefreshListView=(PullToRefreshListView)findViewById(R.id.myorderlist_view);
		// The widget's own touch-intercept flag, switched on here.
		pullToRefreshListView.onInterceptTouchEvent=true;  //改为可以拦截的listview
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull-down clears the end-of-data flag and reloads page one, scrolling back to
				// the top when rows arrive.
				hasnoMoreData=false;
				listTask=new MyOrderListTask(MyOrderListTask.REFRESH_TO_TOP);
				listTask.execute(new String[0]);
			}
		});
		findViewById(R.id.titleName).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.titleName)).setText("我的订单");
		findViewById(R.id.reloadbutton).setVisibility(View.VISIBLE);
		//滚动监听器
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Keeps the widget's firstItemIndex equal to the first visible row on every
				// scroll.
				pullToRefreshListView.firstItemIndex=firstVisibleItem;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last position is the footer, so this fires when a scroll state change
				// happens with the footer visible. The footer's text view being present in the
				// list is also required before a request starts.
				if(!hiddienWIFIMoreData&&view.getLastVisiblePosition()==view.getCount()-1&&!hasnoMoreData){// 加载更多数据
					if(!requesting&&view.findViewById(R.id.textView)!=null){//点击更多肯定是不是请求中中状态了
						((TextView)view.findViewById(R.id.textView)).setText("加载中....");
							listTask=new MyOrderListTask(MyOrderListTask.ADD);
							listTask.execute(new String[0]);
							requesting=true;//设置请求标志
					}
				}else if(!hiddienWIFIMoreData&&view.getLastVisiblePosition()==view.getCount()-1&&hasnoMoreData){
					if(view.findViewById(R.id.textView)!=null){
						((TextView)view.findViewById(R.id.textView)).setText("没有更多数据了");
					}
				}
			}
		});
		myOrderListAdapter=new MyOrderListAdapter(this);
		pullToRefreshListView.setAdapter(myOrderListAdapter);
		// May be null or empty; refreshDataWithChanged then leaves the list empty, and getCount
		// reports zero rows.
		ArrayList<MyOrderListItemDto> result=(ArrayList<MyOrderListItemDto>)getIntent().getSerializableExtra("data");
		myOrderListAdapter.refreshDataWithChanged(result);
	}
	//重新加载数据
	public void onReloaddata(View v){
		hasnoMoreData=false;
		listTask=new MyOrderListTask(MyOrderListTask.REFRESH_TO_TOP);
		listTask.execute(new String[0]);
	}
	//退款
	public void onclickTuikuan(View view){
		// The tag is the row's order DTO, set by initButtonShowOrHidden only on rows whose status
		// makes this button visible.
		MyOrderListItemDto myOrderDto=(MyOrderListItemDto) view.getTag();
		Intent intent=new Intent(this,ShopMyOrderTuiKuanActivity.class);
		intent.putExtra("order_id",myOrderDto.getOrder_id());
		intent.putExtra("order_sn",myOrderDto.getOrder_sn());
		startActivity(intent);
	}
	//评论
	public void onclickPingLun(View view){
		MyOrderListItemDto myOrderDto=(MyOrderListItemDto) view.getTag();
		String orderId = myOrderDto.getOrder_id();
		detailTask=new OrderDetailTask();
		detailTask.execute(new String[]{orderId});
	}
	//继续支付
	public void onclickJiXu(View view){
		final MyOrderListItemDto myOrderDto=(MyOrderListItemDto) view.getTag();
		new AsyncTask<String, String, String>() {

			protected String doInBackground(String... params) {
				String orderid=myOrderDto.getOrder_id();
				String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
				// The returned string is handed unchanged to WebBrowserActivity as REQUEST_DATA
				// with URL_TYPE "loadData"; null means the call failed and only a toast is shown.
				return PayService.postPayOrderAgain(orderid, userid);
			}

			protected void onPreExecute() {
				showProgressDialog();
			}
			protected void onPostExecute(String result) {
				dismissProgressDialog();
				if(result!=null){
					Intent i = new Intent(ShopMyOrderListActivity.this, WebBrowserActivity.class);
					i.putExtra("publicName", "订单支付");
					i.putExtra("URL_TYPE","loadData" );
					i.putExtra("REQUEST_DATA",result);
					startActivity(i);
				}else{
					Toast.makeText(ShopMyOrderListActivity.this, "网络异常请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	//取消订单
	public void onclickQuXiao(View btn){
		// Opens a dialog with a remark field; the typed remark is sent along with the order id,
		// user id and user name.
		final MyOrderListItemDto myOrderDto=(MyOrderListItemDto) btn.getTag();
		final Dialog dialog = new Dialog(this, R.style.theme_dialog_alert);
		dialog.setContentView(R.layout.shop_layout_quxiaoorder_dialog);
		dialog.setCancelable(true);
		final EditText remark=(EditText) dialog.findViewById(R.id.edittext);
		//关闭
		dialog.findViewById(R.id.pchange_edittext_dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//确定
		dialog.findViewById(R.id.pchange_edittext_dialog_btnok).setOnClickListener(new View.OnClickListener() {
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
						String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
						String username = UserManager.sharedUserManager(getApplicationContext()).getUserName();
						return PayService.postQuXiaoOrder(myOrderDto.getOrder_id(),userid,username,remark.getText().toString());
					}
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						mProgressDialog.dismiss();
						// The dialog closes only on success, so after a failure it stays open with
						// the remark kept and the user can press confirm again. On success page
						// one is reloaded to show the new status.
						if(result){
							Toast.makeText(ShopMyOrderListActivity.this, "操作成功",Toast.LENGTH_SHORT).show();
							listTask=new MyOrderListTask(MyOrderListTask.REFRESH);
							listTask.execute(new String[0]);
							dialog.dismiss();
						}else{
							Toast.makeText(ShopMyOrderListActivity.this, "操作失败",Toast.LENGTH_SHORT).show();
						}
						// Cleared in both outcomes so scrolling to the footer can load again.
						hasnoMoreData=false;
					}
				}.execute();
			}
		});
		dialog.show();
	}
	//收货
	public void onclickShouHuo(View view){
		final MyOrderListItemDto myOrderDto=(MyOrderListItemDto) view.getTag();
		final Dialog dialog = new Dialog(this, R.style.theme_dialog_alert);
		dialog.setContentView(R.layout.shop_layout_shouhuo_dialog);
		dialog.setCancelable(true);
		//关闭
		dialog.findViewById(R.id.pchange_edittext_dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//确定
		dialog.findViewById(R.id.pchange_edittext_dialog_btnok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the cancel dialog, this one closes before the request, so a failure is
				// reported by toast only and the user has to reopen it.
				dialog.dismiss();
				new AsyncTask<String, String, Boolean>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						mProgressDialog.show();
					}
					@Override
					protected Boolean doInBackground(String... params) {
						String orderid=myOrderDto.getOrder_id();
						String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
						String username = UserManager.sharedUserManager(getApplicationContext()).getUserName();
						return PayService.postShouHuo(orderid,userid,username);
					}
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						mProgressDialog.dismiss();
						if(result){
							Toast.makeText(ShopMyOrderListActivity.this, "提交成功",Toast.LENGTH_SHORT).show();
							// REFRESH reloads page one without scrolling the list back to the top.
							listTask=new MyOrderListTask(MyOrderListTask.REFRESH);
							listTask.execute(new String[0]);
						}else{
							Toast.makeText(ShopMyOrderListActivity.this, "提交失败",Toast.LENGTH_SHORT).show();
						}
						hasnoMoreData=false;
					}
				}.execute();
			}
		});
		dialog.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		hasnoMoreData=false;
		// Skipped only on the resume that directly follows onCreate; see initUpLoad.
		if(initUpLoad){
		listTask=new MyOrderListTask(MyOrderListTask.REFRESH);
		listTask.execute(new String[0]);
		}else{
			initUpLoad=true;
		}
	}
	
	//我的订单列表
	private class MyOrderListTask extends AsyncTask<String, String, ArrayList<MyOrderListItemDto>>{
		public static final int REFRESH =1;//刷新第一页
		public static final int ADD =2;//加载下一页
		public static final int REFRESH_TO_TOP=3;//点击下方刷新第一页
		private int status;
		/**
		 * Page requested by this task, worked out in doInBackground from the mode and the shared
		 * page field.
		 */
		private int temppage=1;
		public MyOrderListTask(int status){
			this.status=status;
		}
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}
		@Override
		protected ArrayList<MyOrderListItemDto> doInBackground(String... params) {
			if(status==REFRESH||status==REFRESH_TO_TOP){
				temppage=1;
			}else if(status==ADD){
				// Example: with page 2 loaded, ADD requests page 3; page becomes 3 only if that
				// page comes back with rows.
				temppage=page+1;
			}
			String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
			return ShopStreetService.getMyOrderList(uid,String.valueOf(temppage));
		}
		@Override
		protected void onPostExecute(ArrayList<MyOrderListItemDto> result) {
			mProgressDialog.dismiss();
			try {
				if(result!=null){
					// An empty page leaves the adapter untouched for every mode and just shows the
					// end-of-data text on the footer.
					if(result.size()==0){
						if(footview.findViewById(R.id.textView)!=null){
							TextView textView=(TextView)footview.findViewById(R.id.textView);
							textView.setText("没有更多数据了");
							textView.setEnabled(false);
						}
					}else{
						// REFRESH_TO_TOP also resets the scroll position to row 0 before ending
						// the pull-to-refresh state; REFRESH keeps the current position.
						if(status==REFRESH_TO_TOP){
							myOrderListAdapter.refreshData(result);
							try {
								pullToRefreshListView.firstItemIndex=0;
								pullToRefreshListView.setSelection(0);
								pullToRefreshListView.onRefreshComplete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							page=1;
						}else if(status==REFRESH){
							myOrderListAdapter.refreshData(result);
							try {
								pullToRefreshListView.onRefreshComplete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							page=1;
						}else if(status==ADD){
							myOrderListAdapter.addData(result);
							page=temppage;
						}
					}
				}else{
					// A null result means the request failed; the list is left as it was.
					pullToRefreshListView.onRefreshComplete();
					Toast.makeText(ShopMyOrderListActivity.this, "您的网络不给力，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
				// Null and empty results both count as end of data, so after a failed request the
				// scroll listener stops fetching until something resets the flag.
				if(result==null||result.size()==0){
					hasnoMoreData=true;
				}else{
					hasnoMoreData=false;
				}
				requesting=false;//执行完毕
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//我的订单列表项
	private class MyOrderListAdapter extends BaseAdapter{
		private Context context;
		private  ArrayList<MyOrderListItemDto> datalist=new ArrayList<MyOrderListItemDto>();
		public MyOrderListAdapter(Context mContext){
			context = mContext;
		}	
		/**
		 * Null or empty input is ignored, so the current rows stay rather than the list being
		 * cleared.
		 */
		public void refreshData(ArrayList<MyOrderListItemDto> newArrayDto){
			if(newArrayDto!=null&&newArrayDto.size()>0){
				datalist.clear();
				datalist.addAll(newArrayDto);
				notifyDataSetChanged();
			}
		}
		public void refreshDataWithChanged(ArrayList<MyOrderListItemDto> newArrayDto){
			if(newArrayDto!=null&&newArrayDto.size()>0){
				datalist.clear();
				datalist.addAll(newArrayDto);
				notifyDataSetChanged();
			}
		}
		/**
		 * Appends a page after the existing rows; null or empty input changes nothing.
		 */
		public void addData(ArrayList<MyOrderListItemDto> newArrayDto) {
			if(newArrayDto!=null&&newArrayDto.size()>0){
				datalist.addAll(newArrayDto);
				notifyDataSetChanged();
			}	
		}
		public int getCount() {
			// One extra row is reported past the orders, when there are any, and the last position
			// is the "load more" footer. For 20 orders this returns 21, and position 20 is the
			// footer; with no orders the list is empty.
			return datalist.isEmpty()?0:datalist.size()+1;
		}
		public Object getItem(int position) {
			return datalist.get(position);
		}
		public long getItemId(int index) {
			if(index>0&&index<getCount()-1){
				return index;
			}
			return -1;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHondler cache;
			// getCount is either 0 or at least 2, so the getCount()!=1 test never excludes a
			// footer here. The footer gets a new click listener each time it is bound.
			if(position==(getCount()-1)&&getCount()!=1){
				footview.findViewById(R.id.ly_container).setBackgroundColor(Color.parseColor("#ffdedede"));
				TextView tv=(TextView) footview.findViewById(R.id.textView);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A footer click loads the next page even after the end was reached, since
						// it clears hasnoMoreData first. While a page is loading it does nothing.
						if(requesting)
							return;
						hasnoMoreData=false;
						listTask=new MyOrderListTask(MyOrderListTask.ADD);
						listTask.execute(new String[0]);
						requesting=true;//设置请求标志
					}
				});
				tv.setText("显示下20条");
				return footview;
			}else if(convertView==null||convertView.findViewById(R.id.myshop_order_sn_val)==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.myshoporderlist_item, null);
				cache=new ViewHondler(convertView);
				convertView.setTag(cache);
			}
			cache=(ViewHondler) convertView.getTag();
			MyOrderListItemDto groupItem = datalist.get(position);
			cache.setVal(groupItem);
			// The frame's tag is the order id string that onClickItem reads back.
			convertView.findViewById(R.id.list_item_frame).setTag(groupItem.getOrder_id());
			return convertView;
		}
		class ViewHondler{
			private TextView myshop_orderfoods_total_val,myshop_order_sn_val,myshop_order_status,myshop_order_time,myshop_orderfoods_amount_val,myshop_order_zhifu_type;
			private ImageView goods_img_1,goods_img_2,goods_img_3;
			private TextView btn_tuikuan,btn_pinglun,btn_shouhuo,btn_jixu,btn_quxiao;
			
			public ViewHondler(View convertView){
				myshop_orderfoods_total_val=(TextView)convertView.findViewById(R.id.myshop_orderfoods_total_val);
				myshop_order_sn_val=(TextView)convertView.findViewById(R.id.myshop_order_sn_val);
				myshop_order_status=(TextView)convertView.findViewById(R.id.myshop_order_status);
				myshop_order_time=(TextView)convertView.findViewById(R.id.myshop_order_time);
				myshop_orderfoods_amount_val=(TextView)convertView.findViewById(R.id.myshop_orderfoods_amount_val);
				myshop_order_zhifu_type=(TextView)convertView.findViewById(R.id.myshop_order_zhifu_type);
				
				goods_img_1=(ImageView)convertView.findViewById(R.id.goods_img_1);
				goods_img_2=(ImageView)convertView.findViewById(R.id.goods_img_2);
				goods_img_3=(ImageView)convertView.findViewById(R.id.goods_img_3);
				
				btn_tuikuan=(TextView)convertView.findViewById(R.id.btn_tuikuan);
				btn_pinglun=(TextView)convertView.findViewById(R.id.btn_pinglun);
				btn_shouhuo=(TextView)convertView.findViewById(R.id.btn_shouhuo);
				btn_jixu=(TextView)convertView.findViewById(R.id.btn_jixu);
				btn_quxiao=(TextView)convertView.findViewById(R.id.btn_quxiao);
			}
			//动态在右下角显示按钮
			public void initButtonShowOrHidden(MyOrderListItemDto myOrderDto){
				btn_tuikuan.setVisibility(View.GONE);
				btn_pinglun.setVisibility(View.GONE);
				btn_shouhuo.setVisibility(View.GONE);
				btn_jixu.setVisibility(View.GONE);
				btn_quxiao.setVisibility(View.GONE);
				//根据状态显示数据
				if("11".equals(myOrderDto.getStatus())){//11-待付款
					btn_quxiao.setVisibility(View.VISIBLE);
					btn_jixu.setVisibility(View.VISIBLE);
					btn_quxiao.setTag(myOrderDto);
					btn_jixu.setTag(myOrderDto);
				}else if("20".equals(myOrderDto.getStatus())){//20-已付款
				}else if("30".equals(myOrderDto.getStatus())){//30-已发货，确认收货
					btn_tuikuan.setVisibility(View.VISIBLE);
					btn_shouhuo.setVisibility(View.VISIBLE);
					btn_tuikuan.setTag(myOrderDto);
					btn_shouhuo.setTag(myOrderDto);
				}else if("31".equals(myOrderDto.getStatus())){//31-已确认收货
					btn_tuikuan.setVisibility(View.VISIBLE);
					btn_tuikuan.setTag(myOrderDto);
					// Reviewing is offered only when the evaluation status is "0".
					if("0".equals(myOrderDto.getEvaluation_status())){//判断评论
						btn_pinglun.setVisibility(View.VISIBLE);
						btn_pinglun.setTag(myOrderDto);
					}
				}else if("32".equals(myOrderDto.getStatus())||"33".equals(myOrderDto.getStatus())){//32-已部分退款 33-全部退款
				}else if("40".equals(myOrderDto.getStatus())){//40-已完成
					if("0".equals(myOrderDto.getEvaluation_status())){//判断评论
						btn_pinglun.setVisibility(View.VISIBLE);
						btn_pinglun.setTag(myOrderDto);
					}
				}else if("0".equals(myOrderDto.getStatus())){//0-已取消
				}else if("1".equals(myOrderDto.getStatus())){//退款申请
				}else if("2".equals(myOrderDto.getStatus())){//商家同意退款申请
				}
			}
			public void setVal(MyOrderListItemDto myOrderDto) {
				myshop_order_sn_val.setText("订单号："+myOrderDto.getOrder_sn());
				myshop_orderfoods_total_val.setText("共"+myOrderDto.getAll_quantity()+"件");
				String statusString=PayService.getStatusString(myOrderDto.getStatus());
				myshop_order_status.setText(statusString);
				// Status text containing "待" is drawn in a separate colour from the others.
				if(statusString.contains("待")){
					myshop_order_status.setTextColor(Color.parseColor("#ffec6941"));
				}else{
					myshop_order_status.setTextColor(Color.parseColor("#ff000000"));
				}
				// Appending "000" to the add_time text multiplies the number by 1000 before
				// formatting; for example "1500000000" becomes 1500000000000.
				myshop_order_time.setText(PrettyDateFormat.format2DateTimeString(Long.parseLong(myOrderDto.getAdd_time()+"000")));
				myshop_orderfoods_amount_val.setText("￥"+myOrderDto.getOrder_amount());
				initButtonShowOrHidden(myOrderDto);
				String payment_name = myOrderDto.getPayment_name();
				if(payment_name==null||payment_name.trim().equals("")||payment_name.trim().equals("null")){
					myshop_order_zhifu_type.setText("");
				}else{
					myshop_order_zhifu_type.setText("");
				}
				// Only the first three goods get a picture; each download is in its own try so one
				// bad entry does not stop the rest.
				ArrayList<MyOrderListItemDto.MyOrderListItemGoodsDto> order_goods=myOrderDto.getOrder_goods();
				int size=order_goods==null?0:order_goods.size();
				if(order_goods!=null&&size>0){
					// The images are cleared before downloading so a recycled row does not show
					// pictures from the order it last displayed.
					goods_img_1.setImageBitmap(null);
					goods_img_2.setImageBitmap(null);
					goods_img_3.setImageBitmap(null);
					if(size>=1){
						try {
							MyOrderListItemDto.MyOrderListItemGoodsDto order1 = order_goods.get(0);
							if(order1!=null){
								imageDownloadLocation.download(order1.getGoods_image(), goods_img_1);
							}
						} catch (Exception e) {
						}
					}
					if(size>=2){
						try {
							MyOrderListItemDto.MyOrderListItemGoodsDto order2 = order_goods.get(1);
							if(order2!=null){
								imageDownloadLocation.download(order2.getGoods_image(), goods_img_2);
							}
						} catch (Exception e) {
						}
					}
					if(size>=3){
						try {
							MyOrderListItemDto.MyOrderListItemGoodsDto order3 = order_goods.get(2);
							if(order3!=null){
								imageDownloadLocation.download(order3.getGoods_image(), goods_img_3);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * The tag is the order id string set on list_item_frame in getView.
	 */
	public void onClickItem(View view){
		String orderId = (String)view.getTag();
		detailTask=new OrderDetailTask();
		detailTask.execute(new String[]{orderId});
	}
	/**
	 * Fetches one order's full details with params[0] as the order id and opens
	 * ShopMyOrderDetailActivity with the result as the "data" extra; a null result only shows a
	 * toast.
	 */
	class OrderDetailTask extends AsyncTask<String, String, MyOrderInfoDto>{
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected MyOrderInfoDto doInBackground(String... params) {
			String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
			String orderid=params[0];
			return ShopStreetService.getMyOrderInfo(uid,orderid);
		}

		@Override
		protected void onPostExecute(MyOrderInfoDto result) {
			try {
				mProgressDialog.cancel();
				if(result!=null){
					Intent intent = new Intent(ShopMyOrderListActivity.this, ShopMyOrderDetailActivity.class);
					intent.putExtra("data", result);
					startActivity(intent);
				}else{
					Toast.makeText(ShopMyOrderListActivity.this, "网络异常，请稍后再试",Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Empty click handler: a click routed here has no effect.
	 */
	public void onClickNoFunction(View view){ }
}
