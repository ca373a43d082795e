/*
 * Shows one car shop's detail screen: a header with banner, logo, an optional activity row and up
 * to three action buttons, then the shop's products laid out two per list row, ending in a footer
 * that loads further pages. The first data comes from the "_data" intent extra through initData;
 * reloads and later pages go through MyAsyncTask, which fetches on a background thread and applies
 * the result in onPostExecute. The fields page, requesting and enableload are shared by the scroll
 * listener, the footer button and MyAsyncTask to decide which page to ask for and whether to ask
 * at all. onCreate builds the footer before anything calls refreshFooterViewBackground, which
 * needs footerViewBg.
 */
package com.velreto.view.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.chat.ConversationDto;
import com.velreto.dto.TitleListDto;
import com.velreto.dto.shop.CarDetailInfoDto;
import com.velreto.dto.shop.CustomerServiceDto;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.util.NetUtil;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.forum.ChatActivity;

import java.util.ArrayList;

/**
 * @description 汽车店铺详情
 */
public class CarsShopActivity extends BaseShopActivity {

	private ShopAdapter shopAdapter;
	private View headerView;
	/**
	 * Last page shown; a load-more asks for page + 1, a successful one stores that number, and a
	 * refresh sets it back to 1.
	 */
	private int page = 1;
	/**
	 * requesting is true from the start of a load-more until its result comes back, so a second
	 * request is not started meanwhile; enableload turns false after a load-more returns no
	 * products and is set true again by a reload or a footer click.
	 */
	private boolean requesting, enableload = true;
	private ListView listView;
	private TextView buttonMore;
	private LinearLayout footerViewBg;
	/**
	 * Set to the instance in onCreate and set to null in onDestroy.
	 */
	public static CarsShopActivity staticActivity;
	/**
	 * Stays null until initData runs; every load and the collection check return early while it is
	 * null.
	 */
	private ShopDetailDto.ShopHeaderDto shopHeaderDto;
	private TextView textView_all_value, textView_all_text;
	private LinearLayout textView_all_frame;
	private ImageView array_right;
	private TextView shop_detail_collect_tv;
	/**
	 * Pixel sizes for the product cells, computed once by initImageParameters from the screen
	 * width.
	 */
	private int pFrameHeight;
	private int pImageViewWidth, pImageViewHeight;
	/**
	 * True only when the device is not on Wi-Fi and the stored config item is "1"; then scrolling
	 * to the end never loads more, and only the footer button does.
	 */
	private boolean hiddienWIFIMoreData;
	private boolean isHiddenPic;

	/**
	 * Pixel equivalents of fixed dip sizes, filled in onCreate before initImageParameters reads
	 * them.
	 */
	private int dip5;
	private int dip12;
	private int dip16;
	private int dip20;
	private int dip40;
	private int dip10;

	/**
	 * Screen size from DensityUtils; index 0 is used as the width.
	 */
	private int[] display;
	
	private int dip30;

	public void onReloaddata(View v) {
		// Without the shop ("_data" missing) there is nothing to load.
		if (shopHeaderDto == null)
			return;
		enableload = true;
		// DATA_REFRESH replaces the whole product list and resets page to 1; it leaves requesting
		// as it is.
		MyAsyncTask mytask = new MyAsyncTask(getApplicationContext(), MyAsyncTask.DATA_REFRESH);
		// A null page argument leaves the task's page number unset and passes null on to the shop
		// service.
		mytask.execute(shopHeaderDto.getOwnerid(), (String) null);
	}

	protected void onResume() {
		super.onResume();
		if (shopHeaderDto == null)
			return;
		// The collection state is read again each time the screen comes to the front, so the
		// button matches changes made while it was hidden.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return ShopStreetService.checkCollectionShop(mDBService, shopHeaderDto.getStoreid());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				setBackGroudCollectionBtn(result);
			};
		}.execute();
	}

	protected void onDestroy() {
		staticActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_layout_cars);
		staticActivity = CarsShopActivity.this;
		
		// These must be filled before initImageParameters, which adds them into the cell sizes.
		dip5 =  DensityUtils.dip2px(this, 5);
		dip10 =  DensityUtils.dip2px(this, 10);
		dip12 =  DensityUtils.dip2px(this, 12);
		dip16 =  DensityUtils.dip2px(this, 16);
		dip20 =  DensityUtils.dip2px(this, 20);
		dip30 =  DensityUtils.dip2px(this, 30);
		dip40 =  DensityUtils.dip2px(this, 40);
		display = DensityUtils.getDisplay(this);
		initImageParameters();

		setTitleName("商铺详情");
		findViewById(R.id.reloadbutton).setVisibility(View.VISIBLE);

		// The config item is consulted only off Wi-Fi; the first time it is missing it is stored
		// as "0", which keeps automatic loading on.
		if (!NetUtil.isWIFI(this)) {
			String key = mDBService.getConfigItem("hiddienWIFIMoreData");
			
			if (key == null) {
				mDBService.addConfigItem("hiddienWIFIMoreData", "0");
				key = "0";
			}
			
			if (key != null && key.equals("1")) {
				hiddienWIFIMoreData = true;
			} else {
				hiddienWIFIMoreData = false;
			}
			
		} else {
			hiddienWIFIMoreData = false;
		}

		listView = (ListView) findViewById(R.id.listview);
		headerView = getLayoutInflater().inflate(R.layout.shop_layout_cars_headerview, null);
		textView_all_text = (TextView) headerView.findViewById(R.id.textView_all_text);
		textView_all_value = (TextView) headerView.findViewById(R.id.textView_all_value);
		textView_all_frame = (LinearLayout) headerView.findViewById(R.id.textView_all_frame);
		array_right = (ImageView) headerView.findViewById(R.id.array_right);
		// The header is added before setAdapter, as older Android versions require for ListView
		// headers.
		listView.addHeaderView(headerView);
		shopAdapter = new ShopAdapter();
		listView.setAdapter(shopAdapter);
		listView.addFooterView(getMoreView());
		// Here the adapter is still empty, so the footer gets the single-item background.
		refreshFooterViewBackground();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int arg1) {
				// getCount includes the header and the footer, so the condition holds once the
				// footer row is visible; with one header, three product rows and the footer the
				// count is 5, and last visible position 4 starts a load of page + 1.
				if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == view.getCount() - 1 && enableload) {
					if (!requesting && shopHeaderDto != null) {
						buttonMore.setText("加载中....");
						requesting = true;
						MyAsyncTask mytask = new MyAsyncTask(getApplicationContext(), MyAsyncTask.DATA_ADDMORE);
						mytask.execute(shopHeaderDto.getOwnerid(), String.valueOf(page + 1));
					}
				} else if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == view.getCount() - 1 && !enableload) {
					buttonMore.setText("没有更多数据了");
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});
		// Without the "_data" extra nothing is shown, no header buttons are wired and nothing is
		// loaded.
		ShopDetailDto shopDetailDto = (ShopDetailDto) getIntent().getSerializableExtra("_data");
		if (shopDetailDto != null) {
			initData(shopDetailDto);
			initTextViewButton();
		}
	}

	/**
	 * Loads the banner and the logo into the header; the logo call gets an extra 6dp value
	 * converted to pixels.
	 */
	private void refreshHeaderView(final ShopDetailDto.ShopHeaderDto shopHeaderDto) {
		ImageView shop_bg = (ImageView) headerView.findViewById(R.id.shop_bg);
		ImageView shop_pic = (ImageView) headerView.findViewById(R.id.shop_pic);
		imageDownloadLocation.download(shopHeaderDto.getStorebanner(), shop_bg);
		imageDownloadLocation.download(shopHeaderDto.getStorelogo(), shop_pic,DensityUtils.dip2px(getApplicationContext(), 6));
	}

	/**
	 * Cell width is half the screen less the margins, height adds 30dp, and the frame adds the
	 * text rows below. If dip10 is 30 px (dip5 15, dip12 36, dip16 48, dip20 60, dip30 90, dip40
	 * 120) on a 1080 px screen: width = (1080 - 60) / 2 - 60 = 450, height = 540, frame = 540 + 36
	 * + 48 + 60 + 120 + 15 = 819.
	 */
	private void initImageParameters() {
		int mainWidth = display[0];
		pImageViewWidth = (mainWidth - dip10 - dip10) / 2 - dip10 - dip10;
		pImageViewHeight = pImageViewWidth + dip30;

		pFrameHeight = pImageViewHeight + dip12
				+ dip16 + dip20 + dip40 + dip5;

	}

	/**
	 * Gives each product image the same fixed size and crops the picture to fill it, so both
	 * halves of a row line up.
	 */
	private void setImageSize(ImageView iv) {
		ViewGroup.LayoutParams p = iv.getLayoutParams();
		p.height = pImageViewHeight;
		p.width = pImageViewWidth;
		iv.setLayoutParams(p);
		iv.setPadding(0, 0, 0, 0);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Only the height is forced; the width stays as the layout sets it.
	 */
	private void setFrameSize(View iv) {
		ViewGroup.LayoutParams p = iv.getLayoutParams();
		p.height = pFrameHeight;
		iv.setLayoutParams(p);
	}

	/**
	 * Stores the shop header, fills the header and product list, and wires the activity row. The
	 * activity row becomes clickable only when the header's activity text is neither null nor
	 * empty.
	 */
	private void initData(ShopDetailDto shopDetailDto) {
		if (shopDetailDto != null) {
			shopHeaderDto = shopDetailDto.getHeader();
			// Copied into finals so the click listener and its task can use them later.
			final String storeid = shopHeaderDto.getStoreid();
			final String storelogo = shopHeaderDto.getStorelogo();
			refreshHeaderView(shopDetailDto.getHeader());
			shopAdapter.refreshData(shopDetailDto.getList());
			refreshFooterViewBackground();

			if (shopDetailDto.getHeader().getActivity() != null && !"".equals(shopDetailDto.getHeader().getActivity())) {
				textView_all_frame.setBackgroundResource(R.drawable.shop_street_item_bg);
				array_right.setVisibility(View.VISIBLE);
				textView_all_text.setText("活动");
				textView_all_value.setText(shopDetailDto.getHeader().getActivity());
				textView_all_frame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The activity list is fetched off the UI thread; a non-empty result opens
						// the list screen with the results attached, an empty or null one shows a
						// toast, and the progress dialog closes in both cases.
						new AsyncTask<Void, Void, java.util.ArrayList<TitleListDto>>() {

							@Override
							protected void onPreExecute() {
								showProgressDialog();
							}

							@Override
							protected java.util.ArrayList<TitleListDto> doInBackground(Void... params) {

								return CarsStreetService.getActivitysList(storeid,
										street_type,null);
							}

							@Override
							protected void onPostExecute(java.util.ArrayList<TitleListDto> result) {
								if (result != null && result.size() > 0) {
									Intent intent = new Intent(CarsShopActivity.this, CarsActivitysListActivity.class);
									intent.putExtra("sectionid", storeid);
									intent.putExtra("titleName", "促销活动");
									intent.putExtra("imagePic", storelogo);
									intent.putExtra("type", street_type);
									intent.putExtra("dataList", result);
									startActivity(intent);
								} else {
									Toast.makeText(CarsShopActivity.this, "没有更多信息", Toast.LENGTH_SHORT).show();
								}

								dismissProgressDialog();
							};
						}.execute();

					}
				});
			} else {
				// Without an activity the row is plain white, shows no arrow and gets no click
				// listener here.
				textView_all_frame.setBackgroundColor(Color.WHITE);
				array_right.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With no product rows the footer stands alone and takes the single-item background; otherwise
	 * it takes the bottom-item background so it closes off the list.
	 */
	private void refreshFooterViewBackground() {
		int adapterCount = shopAdapter.getCount();
		if (adapterCount <= 0) {
			footerViewBg.setBackgroundResource(R.drawable.shop_list_item_single_selector);
		} else {
			footerViewBg.setBackgroundResource(R.drawable.shop_list_item_bottom_selector);
		}
	}

	/**
	 * Builds the footer: a vertical container with 10dp side padding holding footerViewBg (which
	 * wraps the buttonMore text) and a 10dp spacer below it. footerViewBg and buttonMore are kept
	 * in fields so later calls can change the background and text.
	 */
	private View getMoreView() {
		// These locals hide the fields of the same name; the values are computed the same way.
		int dip10 =  DensityUtils.dip2px(this, 10);
		int dip20 =  DensityUtils.dip2px(this, 20);
		footerViewBg = new LinearLayout(this);
		footerViewBg.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		footerViewBg.setBackgroundResource(R.drawable.shop_list_item_bottom_selector);
		buttonMore = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dip20, dip10, dip20, dip10);
		buttonMore.setLayoutParams(layoutParams);
		buttonMore.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		buttonMore.setText("加载更多");
		buttonMore.setTextColor(Color.parseColor("#ff000000"));
		buttonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing is loaded without the shop or while a page is loading.
				if (shopHeaderDto == null || requesting)
					return;
				requesting = true;
				// A click sets enableload back to true, so a page can be asked for again even
				// after "no more data" was shown, and it works whether or not automatic loading is
				// hidden.
				enableload = true;
				MyAsyncTask mytask = new MyAsyncTask(getApplicationContext(),
						MyAsyncTask.DATA_ADDMORE);
				mytask.execute(shopHeaderDto.getOwnerid(),
						String.valueOf(page + 1));
			}
		});
		footerViewBg.addView(buttonMore);
		View view = new View(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, dip10));
		LinearLayout hiddenWIFIMoreDataLayout = new LinearLayout(this);
		hiddenWIFIMoreDataLayout.setPadding(dip10, 0, dip10, 0);
		hiddenWIFIMoreDataLayout
				.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		hiddenWIFIMoreDataLayout.setOrientation(LinearLayout.VERTICAL);
		hiddenWIFIMoreDataLayout.addView(footerViewBg);

		hiddenWIFIMoreDataLayout.addView(view);
		return hiddenWIFIMoreDataLayout;
	}
	/**
	 * The clicked half of a row carries its product as its tag, set in getView. The detail is
	 * fetched in the background and opens the detail screen only when non-null; the progress
	 * dialog closes either way. A missing tag ends in the catch block before any request starts.
	 */
	public void onclickitem(View v) {
		ShopDetailDto.ShopProductDto shopProductDto = (ShopDetailDto.ShopProductDto) v.getTag();
		try {
			final String goods_id = shopProductDto.getGoods_id();
			final String title = shopProductDto.getShorttitle();
			
			new AsyncTask<Void, Void, CarDetailInfoDto>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgressDialog();
				}

				@Override
				protected CarDetailInfoDto doInBackground(Void... params) {
					return CarsStreetService.getCarDetailInfoDto(goods_id, street_type);
				}

				@Override
				protected void onPostExecute(CarDetailInfoDto carDetailInfoDto) {
					super.onPostExecute(carDetailInfoDto);
					
					if (carDetailInfoDto != null) {
						Intent it = new Intent(CarsShopActivity.this, CarDetailsActivity.class);
						it.putExtra("carInfo", carDetailInfoDto);
						it.putExtra("_publicName", title);
						startActivity(it);
					}
					dismissProgressDialog();
				}
				
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @desctiption 点击联系方式跳出私信提示框
	 */
	public void showTalkDialog(View v) {
		// Each call sets a new context-menu listener on the clicked view and opens the menu at
		// once: item 1 starts a private chat, item 2 opens the dialer with the owner's phone
		// number.
		v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 1, 0, "私信联系");
				menu.add(0, 2, 0, "电话联系");
				menu.setHeaderTitle("联系方式");
				menu.getItem(0).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem arg0) {
								sendMessageComent();
								return true;
							}
						});
				menu.getItem(1).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem arg0) {
								if (shopHeaderDto != null){
									Intent intent = new Intent();
									// ACTION_DIAL only fills in the number in the dialer; the user
									// still places the call.
									intent.setAction(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:"+ shopHeaderDto.getOwnertel()));
									startActivity(intent);
								}
								return true;
							}
						});
			}
		});
		v.showContextMenu();
	}

	/**
	 * @desctiption 点击私信发送事件
	 */
	public void sendMessageComent() {
		// An empty user id means no one is logged in, so the login screen opens instead of the
		// chat.
		String selfid = UserManager.sharedUserManager(getApplicationContext()).getUid();
		if (TextUtils.isEmpty(selfid)) {
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		}else {
			// String.valueOf turns a null field into the text "null"; the owner id and the own
			// user id are later parsed as integers for the conversation.
			String userid = String.valueOf( shopHeaderDto.getOwnerid() );
			String username = String.valueOf( shopHeaderDto.getStorename() );
			String avatarUrl = String.valueOf( shopHeaderDto.getStorelogo() );
			
			ConversationDto dto = new	ConversationDto(-1, Integer.parseInt(selfid), Integer.parseInt(userid), username, avatarUrl, null, 0L, 0);
			ChatActivity.startActivity(this, dto);
		}
	}

	public void onClickCollectionShop(View v) {
		// Toggles the shop's saved state in the background. The result is the new state when the
		// remove or save succeeds and the old state when it fails; for example, a saved shop whose
		// removal succeeds yields false, the plain icon and the "cancelled" toast, while a failed
		// removal keeps true and the "saved" toast.
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				Boolean result = CarsStreetService.checkCollectionShop(mDBService, shopHeaderDto.getStoreid());
				if (result) {// 如果已收藏，则取消收藏
					boolean status = CarsStreetService.removeCollectionShop(mDBService, shopHeaderDto.getStoreid());
					if (status) {
						result = !result;
					}
				} else {// 如果没有收藏，进行收藏
					boolean status = CarsStreetService.saveCollectionShop(mDBService, shopHeaderDto);
					if (status) {
						result = !result;
					}
				}
				return result;
			}

			protected void onPostExecute(Boolean result) {
				setBackGroudCollectionBtn(result);
				if (result) {
					Toast.makeText(CarsShopActivity.this, "已收藏此店铺", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CarsShopActivity.this, "已取消此店铺收藏", Toast.LENGTH_SHORT).show();
				}
			};
		}.execute();
	}

	/**
	 * Bounds are set because setCompoundDrawables draws the drawable at its own bounds; true shows
	 * the orange saved icon and colour, false the selector icon and colour list.
	 */
	private void setBackGroudCollectionBtn(boolean result) {
		if (result) {
			Drawable collect_c = getResources().getDrawable(R.drawable.shop_detail_collect_c);
			collect_c.setBounds(0, 0, dip30, dip30);
			shop_detail_collect_tv.setCompoundDrawables(null, collect_c, null, null);
			shop_detail_collect_tv.setTextColor(Color.parseColor("#FFF19725"));
		} else {
			Drawable collect_c = getResources().getDrawable(R.drawable.shop_detail_collect_selector);
			collect_c.setBounds(0, 0, dip30, dip30);
			shop_detail_collect_tv.setCompoundDrawables(null, collect_c, null, null);
			shop_detail_collect_tv.setTextColor(getResources().getColor(R.color.shop_detail_shareandcollect_textcolor_selector));
		}
	}

	protected boolean isHiddenBackBtn() {
		return false;
	}

	/**
	 * 按钮上图片位置 和 文字 初始化<br>
	 * 三个按钮的名称和监听事件会根据商铺类型而改变
	 */
	private void initTextViewButton() {
		TextView shop_detail_owner_tv = (TextView) headerView.findViewById(R.id.shop_detail_owner_tv);
		Drawable owner_selector = getResources().getDrawable(R.drawable.shop_detail_owner_selector);
		owner_selector.setBounds(0, 0, dip30, dip30);
		shop_detail_owner_tv.setCompoundDrawables(null, owner_selector, null, null);

		TextView shop_detail_share_tv = (TextView) headerView.findViewById(R.id.shop_detail_share_tv);
		Drawable share_selector = getResources().getDrawable(R.drawable.shop_detail_share_selector);
		share_selector.setBounds(0, 0, dip30, dip30);
		shop_detail_share_tv.setCompoundDrawables(null, share_selector, null, null);

		shop_detail_collect_tv = (TextView) headerView.findViewById(R.id.shop_detail_collect_tv);
		Drawable collect_selector = getResources().getDrawable(R.drawable.shop_detail_collect_selector);
		collect_selector.setBounds(0, 0, dip30, dip30);
		shop_detail_collect_tv.setCompoundDrawables(null, collect_selector, null, null);

		if (TYPE_CARS_CAR4S.equals(shopHeaderDto.getType())) {
			My4sClickListener listener = new My4sClickListener();
			
			shop_detail_owner_tv.setText("金牌销售");
			shop_detail_share_tv.setText("在线询价");
			shop_detail_collect_tv.setText("收藏店铺");

			shop_detail_owner_tv.setOnClickListener(listener);
			shop_detail_collect_tv.setOnClickListener(listener);
			shop_detail_share_tv.setOnClickListener(listener);
			
		}  else if (TYPE_CARS_CARWASH.equals(shopHeaderDto.getType()) || TYPE_CARS_STREET.equals(shopHeaderDto.getType())){
			headerView.findViewById(R.id.shop_detail_share_tv).setVisibility(View.GONE);
			headerView.findViewById(R.id.line2).setVisibility(View.GONE);
			MyWashClickListener listener = new MyWashClickListener();
			
			shop_detail_owner_tv.setText("联系店主");
			shop_detail_collect_tv.setText("收藏店铺");
			
			shop_detail_owner_tv.setOnClickListener(listener);
			shop_detail_collect_tv.setOnClickListener(listener);
			
		}
	}

	/**
	 * Routes clicks by view id: owner opens the sales contact list, share opens the online inquiry
	 * page, collect toggles the saved state.
	 */
	class My4sClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.shop_detail_owner_tv:
					onContactClick(v);
					break;
				case R.id.shop_detail_share_tv:
					onclickXunJia(v);
					break;
				case R.id.shop_detail_collect_tv:
					onClickCollectionShop(v);
					break;
				default:
					break;
			}
			
		}
	}
	
	/**
	 * Routes clicks by view id: owner opens the contact menu, collect toggles the saved state.
	 */
	class MyWashClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.shop_detail_owner_tv:
					showTalkDialog(v);
					break;
				case R.id.shop_detail_collect_tv:
					onClickCollectionShop(v);
					break;
				default:
					break;
			}			
		}
	}
	
	/**
	 * @desctiption 联系客服
	 */
	public void onContactClick(View v) {
		// The customer-service list is fetched and the contact screen is started inside
		// doInBackground, with the list attached even if it is null; onPostExecute only closes the
		// progress dialog.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog();
			}

			@Override
			protected Void doInBackground(Void... params) {
				ArrayList<CustomerServiceDto> customerServiceDatas = CarsStreetService.getCustomerServiceDatas(shopHeaderDto.getOwnerid(), street_type);
				Intent intent = new Intent(getApplicationContext(), ContactListActivity.class);
				intent.putExtra("_publicName", "金牌销售");
				intent.putExtra("data", customerServiceDatas);
				startActivity(intent);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dismissProgressDialog();
			}
		};
		task.execute();
	}
	
	public void onclickXunJia(View v) {
		// A null or blank user id sends the user to login first; otherwise the inquiry page opens
		// in the in-app browser with the store and user ids appended to the query string as they
		// are.
		final String storeid = shopHeaderDto.getStoreid();
		final String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
		if (userid == null || "".equals(userid.trim())) {
			userLogin();
			return;
		}
		
		Intent intent = new Intent(this, WebBrowserActivity.class);
		String url = "http://mall.example/mapi/2.2template/searchonline.html?storeid="+storeid+"&userid="+userid;
		intent.putExtra("URL", url);
		intent.putExtra("publicName", "在线询价");
		startActivity(intent);
	}
	
	public void userLogin(){
		Intent intent = new Intent(this, LoginActivity.class);
		// Starts login with request code 200.
		startActivityForResult(intent, 200);
    }
	
	/**
	 * Shows two products per row: row p holds products 2p and 2p + 1, and either half may be
	 * empty.
	 */
	class ShopAdapter extends BaseAdapter {
		ArrayList<ShopDetailDto.ShopProductDto> data = null;
		public ShopAdapter() {
			data = new ArrayList<ShopDetailDto.ShopProductDto>();
		}

		/**
		 * Returns null instead of failing when the index is past the end, which happens for the
		 * right half of the last row when the product count is odd.
		 */
		private ShopDetailDto.ShopProductDto getItem1(int position) {
			ShopDetailDto.ShopProductDto shopProductDto = null;
			try {
				shopProductDto = data.get(position * 2);
			} catch (Exception e) {
			}
			return shopProductDto;
		}

		private ShopDetailDto.ShopProductDto getItem2(int position) {
			ShopDetailDto.ShopProductDto shopProductDto = null;
			try {
				shopProductDto = data.get(position * 2 + 1);
			} catch (Exception e) {
			}
			return shopProductDto;
		}

		/**
		 * A null list keeps the current products, but the list is still told to redraw.
		 */
		public void refreshData(
				ArrayList<ShopDetailDto.ShopProductDto> list) {
			if (list != null) {
				data.clear();
				data.addAll(list);
			}
			notifyDataSetInvalidated();
		}

		/**
		 * Appends a page to the end; a null page adds nothing.
		 */
		public void addMoreData(
				ArrayList<ShopDetailDto.ShopProductDto> list) {
			if (list != null) {
				data.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int size = data.size();
			// Rounds up: 5 products give 3 rows, the last with an empty right half; 0 products
			// give 0 rows.
			return size % 2 == 1 ? (size / 2) + 1 : size / 2;
		}

		@Override
		public Object getItem(int position) {
			// Returns both halves of the row as a two-element array whose second element may be
			// null.
			ShopDetailDto.ShopProductDto[] dtos = new ShopDetailDto.ShopProductDto[2];
			dtos[0] = getItem1(position);
			dtos[1] = getItem2(position);
			return dtos;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shop_layout_cars_item, null);
			}
			// Backgrounds are set again on every call, which restores the ones cleared for an
			// empty half when a recycled view is reused.
			if (position == 0) {
				getlist_item_bg(convertView).setBackgroundResource(R.drawable.shop_list_item_top_selector);
				getclickitem1(convertView).setBackgroundResource(R.drawable.shop_list_item_select_lefttop);
				getclickitem2(convertView).setBackgroundResource(R.drawable.shop_list_item_select_righttop);
			} else {
				getlist_item_bg(convertView).setBackgroundResource(R.drawable.shop_list_item_middle_selector);
				getclickitem1(convertView).setBackgroundResource(R.drawable.shop_list_item_select_middle);
				getclickitem2(convertView).setBackgroundResource(R.drawable.shop_list_item_select_middle);
			}
			View list_item_bg = convertView.findViewById(R.id.list_item_bg);
			View centerLine = convertView.findViewById(R.id.centerLine);
			// These tags are what onclickitem reads; an empty half gets a null tag.
			getclickitem1(convertView).setTag(getItem1(position));
			getclickitem2(convertView).setTag(getItem2(position));
			ViewHolder cacheHolder = (ViewHolder) convertView.getTag();
			// Builds a holder when the view carries none.
			if (cacheHolder == null) {
				cacheHolder = new ViewHolder(convertView);
			}
			
			ShopDetailDto.ShopProductDto item1 = getItem1(position);
			
			setImageSize(cacheHolder.getItem_pic());
			setImageSize(cacheHolder.getItem_pic2());
			setFrameSize(list_item_bg);
			setFrameSize(centerLine);
			
			if (item1 != null) {
				cacheHolder.getGoods_name().setText(item1.getShorttitle());
				imageDownloader.download(item1.getDefault_image(), cacheHolder.getItem_pic());
				// Prices are prefixed with the fullwidth currency sign U+FFE5; the original price
				// is struck through.
				cacheHolder.getPreferential_price().setText("\uffe5" + item1.getPreferential_price());
				cacheHolder.getPrice().setText("\uffe5" + item1.getPrice());
				cacheHolder.getPrice().getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				getclickitem1(convertView).setClickable(true);
			} else {
				
				cacheHolder.getGoods_name().setText("");
				cacheHolder.getItem_pic().setImageDrawable(null);
				cacheHolder.getItem_pic().setBackgroundDrawable(null);
				cacheHolder.getPreferential_price().setText("");
				cacheHolder.getPrice().setText("");
				getclickitem1(convertView).setBackgroundDrawable(null);
				getclickitem1(convertView).setClickable(false);
			}
			ShopDetailDto.ShopProductDto item2 = getItem2(position);
			if (item2 != null) {
				cacheHolder.getGoods_name2().setText(item2.getShorttitle());
				imageDownloader.download(item2.getDefault_image(), cacheHolder.getItem_pic2());
				cacheHolder.getPreferential_price2().setText(
						"\uffe5" + item2.getPreferential_price());
				cacheHolder.getPrice2().setText("\uffe5" + item2.getPrice());
				cacheHolder.getPrice2().getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				getclickitem2(convertView).setClickable(true);
			} else {
				cacheHolder.getGoods_name2().setText("");
				cacheHolder.getItem_pic2().setImageDrawable(null);
				cacheHolder.getItem_pic2().setBackgroundDrawable(null);
				cacheHolder.getPreferential_price2().setText("");
				cacheHolder.getPrice2().setText("");
				getclickitem2(convertView).setBackgroundDrawable(null);
				getclickitem2(convertView).setClickable(false);
			}
			return convertView;
		}

		private View getlist_item_bg(View v) {
			return v.findViewById(R.id.list_item_bg);
		}

		private View getclickitem1(View v) {
			return v.findViewById(R.id.clickitem1);
		}

		private View getclickitem2(View v) {
			return v.findViewById(R.id.clickitem2);
		}

		/**
		 * Holds both halves' image, name and price views, looked up once from a row view.
		 */
		private class ViewHolder {
			private ImageView item_pic;
			private TextView goods_name;
			private TextView preferential_price;
			private TextView price;
			private ImageView item_pic2;
			private TextView goods_name2;
			private TextView preferential_price2;
			private TextView price2;

			private ViewHolder(View v) {
				item_pic = (ImageView) v.findViewById(R.id.item_pic);
				goods_name = (TextView) v.findViewById(R.id.goods_name);
				preferential_price = (TextView) v
						.findViewById(R.id.preferential_price);
				price = (TextView) v.findViewById(R.id.price);

				item_pic2 = (ImageView) v.findViewById(R.id.item_pic2);
				goods_name2 = (TextView) v.findViewById(R.id.goods_name2);
				preferential_price2 = (TextView) v
						.findViewById(R.id.preferential_price2);
				price2 = (TextView) v.findViewById(R.id.price2);
			}

			public ImageView getItem_pic() {
				return item_pic;
			}

			public TextView getGoods_name() {
				return goods_name;
			}

			public TextView getPreferential_price() {
				return preferential_price;
			}

			public TextView getPrice() {
				return price;
			}

			public ImageView getItem_pic2() {
				return item_pic2;
			}

			public TextView getGoods_name2() {
				return goods_name2;
			}

			public TextView getPreferential_price2() {
				return preferential_price2;
			}

			public TextView getPrice2() {
				return price2;
			}
		}
	}

	/**
	 * Loads one shop page: params[0] is the owner id and params[1] the page number as text, or
	 * null. status picks how the result is applied; the calls in this class pass only DATA_REFRESH
	 * and DATA_ADDMORE.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, ShopDetailDto> {
		private static final int DATA_INIT = 10;
		private static final int DATA_ADDMORE = 11;
		private static final int DATA_REFRESH = 12;
		private int status, mypage;

		MyAsyncTask(Context context, int status) {
			this.status = status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ShopDetailDto doInBackground(String... params) {
			ShopDetailDto result = null;
			// The page number is parsed only when given; for a refresh mypage stays 0 and is not
			// used.
			if (params[1] != null) {
				mypage = Integer.parseInt(params[1]);
			}
			result = ShopStreetService.getShopDto(params[0], params[1], street_type);
			return result;
		}

		@Override
		protected void onPostExecute(ShopDetailDto result) {
			super.onPostExecute(result);
			// A null result changes nothing on screen; only the progress dialog is closed, and a
			// failed load-more may be asked for again.
			if (result != null) {
				// Only DATA_INIT reloads the header images; the other modes change the product
				// list alone.
				if (DATA_INIT == status) {
					refreshHeaderView(result.getHeader());
				}
				if (DATA_ADDMORE == status) {
					// An empty or missing page ends automatic loading; a non-empty one is appended
					// and page advances, for example from 1 to the requested 2, so the next
					// request asks for 3.
					if (result.getList() == null
							|| result.getList().size() == 0) {
						enableload = false;
						buttonMore.setText("没有更多数据了");
					} else {
						shopAdapter.addMoreData(result.getList());
						page = mypage;
					}
					requesting = false;
				} else {
					// Any mode other than DATA_ADDMORE replaces the list and starts paging again
					// from 1.
					page = 1;
					shopAdapter.refreshData(result.getList());
				}
				refreshFooterViewBackground();
			} else if (DATA_ADDMORE == status) {
				requesting = false;
			}
			dismissProgressDialog();
		}
	}
}
