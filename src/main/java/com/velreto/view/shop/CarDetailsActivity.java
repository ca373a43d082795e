/*
 * Shows one car listing passed in the intent as a serialized CarDetailInfoDto. The screen holds
 * prices, a name, a self-advancing image carousel, a web-rendered description tab and a key-value
 * parameters tab, plus a favourite checkbox, a contact menu, a shop link and a share dialog.
 * onCreate finds the views and wires the listeners, then waits for the first global layout so the
 * carousel and tab bar sizes are measured before loadData builds content from carInfo. The tab bar
 * floats: ObservableScrollView reports scroll offsets, and onScrollChanged pins the bar to the top
 * of the viewport once the user scrolls past its holder. Share actions that fetch a thumbnail run
 * on AsyncTask threads and report failure through a main-thread Handler.
 */
package com.velreto.view.shop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.chat.ConversationDto;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velreto.dto.CommonParam;
import com.velreto.dto.shop.CarDetailInfoDto;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.DataFormatUtil;
import com.velreto.util.HttpQuery;
import com.velreto.util.ImageUtil;
import com.velreto.util.PhoneJsInterFace;
import com.velreto.util.StringUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.WeiBoMessageSendActivity;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.forum.ChatActivity;
import com.velreto.widget.ObservableScrollView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements the scroll callbacks for the floating tab bar and the checked-change listener shared
 * by the two tab radio buttons.
 */
public class CarDetailsActivity extends BaseShopActivity implements
		ObservableScrollView.Callbacks, CompoundButton.OnCheckedChangeListener {
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set once in onCreate from the "carInfo" extra; every other method reads it and assumes it is
	 * non-null, which holds because onCreate finishes the activity otherwise.
	 */
	private CarDetailInfoDto carInfo;
	private RadioGroup floatTabs;

	private RadioButton btnPics;
	private RadioButton btnPreferences;

	/**
	 * Parallel to viewList: the button at position i selects the tab view at position i in
	 * onCheckedChanged.
	 */
	private ArrayList<RadioButton> btnList;

	/**
	 * Measured once in the first global layout pass and used as the tab bar's size each time
	 * onScrollChanged lays it out.
	 */
	private int floatTabsHeight;

	private int floatTabsWidth;

	private ObservableScrollView scrollView;
	private LinearLayout containner;
	private View floatTabsHolder;

	private LayoutInflater inflater;
	private View tab0;
	private View tab1;
	private View tab2;

	/**
	 * Tab content views in the same order as btnList; only one is attached to containner at a
	 * time.
	 */
	private ArrayList<View> viewList;

	private TextView tvOriginalPrize;
	private TextView tvBestPrize;
	private TextView tvGoodsName;
	private CheckBox cbCollect;

	private ImageView btnContact;

	private View bottemBar;

	private String[] tabTitles;

	private ViewPager titleViewPager;

	/**
	 * Drives the carousel; created with the activity on the main thread, so posted runnables run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Carousel page size read after the first layout; zero until then, which is why
	 * loadTitleViewPager is only reached through that layout pass.
	 */
	private int viewPagerWdith;

	private int viewPagerHeight;

	private int scrollViewWdith;

	private int scrollViewHeight;

	/**
	 * Delay in milliseconds between automatic carousel page turns.
	 */
	private static final int PAGE_CHANGE_TIME_INTERVAL = 3000;
	private View commentsLoadingIndicator;

	private boolean isNomore = false;

	private View comments_nomore_indicator;

	private ArrayList<GoodsInfoDto.ShopCommentDto> currentComments = new ArrayList<GoodsInfoDto.ShopCommentDto>();

	private IWXAPI api;
	private boolean issendweixin = false;

	private boolean issendweixinfriend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_layout_details);
		carInfo = (CarDetailInfoDto) getIntent().getSerializableExtra(
				"carInfo");
		// Without a listing nothing can be shown, so return a cancelled result and stop before any
		// view or listener is set up.
		if (carInfo == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The API handle created here is reused by shareweixin and shareweixinfriends.
		api = WXAPIFactory.createWXAPI(this, CommonParam.weixinAPP_ID, false);
		api.registerApp(CommonParam.weixinAPP_ID);
		isNomore = false;
		setTitleName("商品详情");

		tvOriginalPrize = (TextView) findViewById(R.id.tvOriginalPrice);
		tvOriginalPrize.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		tvOriginalPrize.setText("￥" + carInfo.getPice());

		tvBestPrize = (TextView) findViewById(R.id.tvBestPrice);
		tvBestPrize.setText("￥" + carInfo.getPice_pro());

		tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);
		tvGoodsName.setText(carInfo.getDetailName());

		bottemBar = findViewById(R.id.bottombar);

		// The contact bar and its menu exist only for these two types from the base class; other
		// types hide the bar and leave btnContact null.
		if (TYPE_CARS_CARWASH.equals(carInfo.getType())
				|| TYPE_CARS_STREET.equals(carInfo.getType())) {
			bottemBar.setVisibility(View.VISIBLE);
			btnContact = (ImageView) findViewById(R.id.btnContact);
			btnContact
					.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

						@Override
						public void onCreateContextMenu(ContextMenu menu,
								View v, ContextMenu.ContextMenuInfo menuInfo) {
							// Item ids 1 and 2 are not read; listeners are bound below by
							// position, so item 0 is the private message and item 1 the phone
							// call.
							menu.add(0, 1, 0, "私信联系");
							menu.add(0, 2, 0, "电话联系");
							menu.setHeaderTitle("联系方式");
							menu.getItem(0).setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {

										@Override
										public boolean onMenuItemClick(
												MenuItem item) {
											String uid = UserManager
													.sharedUserManager(
															getApplicationContext())
													.getUid();
											// An empty uid means no one is logged in, so the login
											// screen opens instead of a chat.
											if (TextUtils.isEmpty(uid)) {
												startActivity(new Intent(
														getApplicationContext(),
														LoginActivity.class));
											} else {
												// Conversation id -1 with the current user and the
												// owner as the two parties; Integer.valueOf throws
												// NumberFormatException if uid is not numeric.
												ConversationDto conversation = new ConversationDto(
														-1, Integer
																.valueOf(uid),
														Integer.valueOf(carInfo
																.getOwnerid()),
														carInfo.getOwnername(),
														HttpQuery
																.getUserHead(carInfo
																		.getOwnerid()),
														null, 0L, 0);
												Intent intent = new Intent(
														getApplicationContext(),
														ChatActivity.class);
												intent.putExtra("conversation",
														conversation);
												// CLEAR_TOP reuses an existing ChatActivity in the
												// task and closes whatever sits above it.
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
											return true;
										}
									});
							menu.getItem(1).setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(
												MenuItem item) {
											// 用intent启动拨打电话
											Intent intent = new Intent(
													Intent.ACTION_DIAL);
											// ACTION_DIAL only fills in the dialer; the user still
											// places the call.
											intent.setData(Uri.parse("tel:"
													+ carInfo.getOwnertel()));
											startActivity(intent);
											return true;
										}
									});
						}
					});
		} else {
			bottemBar.setVisibility(View.GONE);
		}

		cbCollect = (CheckBox) findViewById(R.id.cbCollect);
		// Set before the listener is attached, so the initial state does not trigger a save or
		// remove.
		cbCollect.setChecked(collected());
		cbCollect.setOnCheckedChangeListener(new OnCollectChangedListener());

		inflater = getLayoutInflater();

		scrollView = (ObservableScrollView) findViewById(R.id.main_scrollview);

		titleViewPager = (ViewPager) findViewById(R.id.product_details_banner_viewpager);

		// Order matters: initButtons checks the first tab, whose listener reads viewList, so
		// initTabViews must run first; setFloatScroll then defers data loading until layout.
		initTabViews();
		initButtons();
		setFloatScroll();

	}

	/**
	 * Builds all listing content; called only from the first global layout pass so carousel pages
	 * can be sized from the measured pager.
	 */
	private void loadData() {
		loadPicsTab(carInfo.getDesc());
		loadPreferenceTab(carInfo.getParams());
		loadTitleViewPager(carInfo.getImages());

	}

	@SuppressLint("JavascriptInterface")
	private void loadPicsTab(String html) {
		// Renders the description HTML inside a local asset template, in a new WebView added to
		// tab0.
		LinearLayout content = (LinearLayout) tab0
				.findViewById(R.id.ll_pics_content);
		WebView webView = new WebView(this);
		// 设置浏览器WebChrome
		webView.setWebChromeClient(new WebChromeClient());
		webView.setFocusable(false);
		webView.setClickable(true);
		webView.setLongClickable(true);
		// 设置滚动条样式
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 设置背景颜色
		webView.setBackgroundColor(Color.parseColor("#ffffffff"));
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 默认字符
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// 显示图片
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);

		// 绑定js和java访问的映射
		webView.addJavascriptInterface(this, "javatojs");// 页面只能调用标注 @JavascriptInterface 的方法
		// The phonejs object overrides login, getMacAddress and the two share calls with empty
		// bodies, so those page calls do nothing on this screen; its other methods are inherited.
		webView.addJavascriptInterface(new PhoneJsInterFace(mDBService,
				getApplicationContext()) {

			@JavascriptInterface
			public void login(String jsmethod) {
			}

			@JavascriptInterface
			public String getMacAddress() {
				return null;
			}

			@JavascriptInterface
			public void shareweixin(String url, String picUrl, String title,
					String description) {

			}

			@JavascriptInterface
			public void shareweixinfriends(String url, String picUrl,
					String title, String description) {

			}
		}, "phonejs");

		// Uses cached copies of resources whenever present, even stale ones, and goes to the
		// network only on a miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String file = DataFormatUtil.getInstance().getFromAssets(this,
				"shoppicshow.html");

		// The {picsplace} marker receives the description HTML as is; a template without the
		// marker is loaded unchanged.
		file = file.replace("{picsplace}", html);

		webView.loadDataWithBaseURL("about:blank", file, "text/html", "UTF-8",
				null);
		content.addView(webView);
	}

	/**
	 * Replaces tab1's rows with one TextView per parameter, in the map's insertion order,
	 * formatted as key, full-width colon, value; an empty map leaves the tab blank.
	 */
	private void loadPreferenceTab(LinkedHashMap<String, String> prefs) {
		LinearLayout content = (LinearLayout) tab1
				.findViewById(R.id.ll_prefs_content);
		content.removeAllViews();
		Set<Map.Entry<String, String>> entrySet = prefs.entrySet();

		for (Map.Entry<String, String> entry : entrySet) {
			TextView tv = (TextView) inflater.inflate(
					R.layout.shop_layout_product_details_tab1_item, null);
			tv.setText(entry.getKey() + "：" + entry.getValue());
			content.addView(tv);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resyncs with the stored favourites; the collect listener fires only if this actually
		// changes the checked state.
		cbCollect.setChecked(collected());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止标题图片的自动轮播
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Inflates both tab pages once; onCheckedChanged swaps them into containner instead of
	 * re-inflating them.
	 */
	private void initTabViews() {
		containner = (LinearLayout) findViewById(R.id.ll_containner);

		tab0 = inflater.inflate(R.layout.shop_layout_product_details_tab0,
				null);
		tab1 = getLayoutInflater().inflate(
				R.layout.shop_layout_product_details_tab1, null);
		viewList = new ArrayList<View>();
		viewList.add(tab0);
		viewList.add(tab1);
	}

	/**
	 * Builds one ImageView per URL at the measured pager size and hands each to the downloader;
	 * the adapter adds and removes these same view objects and never creates new ones.
	 */
	private void loadTitleViewPager(ArrayList<String> images) {
		int imagesLen = images.size();
		// This local list shadows the tab field viewList; the adapter and carousel below use only
		// the image pages.
		final ArrayList<View> viewList = new ArrayList<View>(imagesLen);
		for (int i = 0; i < imagesLen; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new ViewGroup.LayoutParams(viewPagerWdith, viewPagerHeight));
			imageDownloadLocation.download(images.get(i), iv);
			viewList.add(iv);
		}
		titleViewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = viewList.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));
			}

			@Override
			public int getCount() {
				return viewList.size();
			}
		});

		// 自动轮播标题图片
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int size = viewList.size();
				int currentItem = titleViewPager.getCurrentItem();
				// With three pages the carousel goes 0→1, 1→2, 2→0 and repeats, the zero case
				// matching the modulo. With one page or none it neither moves nor reschedules,
				// which ends the loop.
				if (size > 1) {
					int toPage = currentItem == 0 ? 1 : (currentItem + 1) % size;
					titleViewPager.setCurrentItem(toPage, true);
					// Reposts itself, so the loop runs until onDestroy clears the handler.
					handler.postDelayed(this,
							PAGE_CHANGE_TIME_INTERVAL);
				}

			}
		}, PAGE_CHANGE_TIME_INTERVAL);
	}

	private void initButtons() {
		// Each button gets a ButtonDatas tag with its normal and checked text; tabTitles must hold
		// at least two entries.
		tabTitles = getResources().getStringArray(R.array.float_tabs_title);
		floatTabs = (RadioGroup) findViewById(R.id.float_tabs);
		btnPics = (RadioButton) floatTabs.findViewById(R.id.rb_pics);
		btnPreferences = (RadioButton) floatTabs
				.findViewById(R.id.rb_preference);

		btnList = new ArrayList<RadioButton>();
		btnList.add(btnPics);

		btnList.add(btnPreferences);

		btnPics.setOnCheckedChangeListener(this);
		btnPreferences.setOnCheckedChangeListener(this);

		ButtonDatas bd0 = new ButtonDatas(btnPics);
		bd0.setTexts(tabTitles[0], "");
		btnPics.setTag(bd0);

		ButtonDatas bd1 = new ButtonDatas(btnPreferences);
		bd1.setTexts(tabTitles[1], "");
		btnPreferences.setTag(bd1);

		// Checking the first button fires onCheckedChanged, which shows tab0 and switches the
		// button to its checked text, so the tags above must already be set.
		btnPics.setChecked(true);
	}

	private void setFloatScroll() {
		floatTabsHolder = findViewById(R.id.float_tabs_holder);
		scrollView.setCallbacks(this);
		// onGlobalLayout runs after every layout pass, not just the first.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean loaded = false;

					@Override
					public void onGlobalLayout() {
						// The loaded flag makes the size reads and loadData happen once, on the
						// first pass, when views have real sizes.
						if (!loaded) {
							floatTabsWidth = floatTabsHolder.getWidth();
							floatTabsHeight = floatTabsHolder.getHeight();

							scrollViewWdith = scrollView.getWidth();
							scrollViewHeight = scrollView.getHeight();

							viewPagerHeight = titleViewPager.getHeight();
							viewPagerWdith = titleViewPager.getWidth();

							loadData();
							loaded = true;
						}
						// Runs on every pass because a layout pass puts floatTabs back at its
						// layout position, undoing the offset set by onScrollChanged.
						onScrollChanged(scrollView.getScrollY());
					}
				});
	}

	// 此方法给js调用
	@JavascriptInterface
	public void setImgSrc(String image, String[] images) {
		// Finds the tapped image's index in the page's list: for "b" in [a, b, c] the viewer opens
		// at 1. The last match wins, and no match leaves 0.
		int id = 0;
		for (int i = 0; i < images.length; i++) {
			if (image.equalsIgnoreCase(images[i])) {
				id = i;
			}
		}
		String title = "商品图片";
		Intent intent = new Intent(this, ImageViewShow.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putStringArray("imgSrc", images);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onScrollChanged(int scrollY) {
		// With the holder at 600 px, a scroll of 200 keeps the tabs at 600, in place; a scroll of
		// 800 moves them to 800, the top of the visible area.
		int top = Math.max(floatTabsHolder.getTop(), scrollY);
		floatTabs.layout(0, top, floatTabsWidth, top + floatTabsHeight);
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent() {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the ButtonDatas from initButtons; the first call comes from setChecked(true),
		// after the tags exist.
		ButtonDatas bd = (ButtonDatas) buttonView.getTag();
		if (isChecked) {
			// The position in btnList picks the matching page in viewList; removing all children
			// first keeps exactly one page shown.
			int position = btnList.lastIndexOf(buttonView);
			View view = viewList.get(position);
			containner.removeAllViews();
			containner.addView(view);
			buttonView.setText(bd.getCheckedText());
		} else {
			buttonView.setText(bd.getNormaText());
		}
	}

	public void onEnterShopClick(View v) {
		// If a CarsShopActivity instance is recorded, it is brought forward without a fetch;
		// otherwise the owner's shop is loaded first and a new one is opened with it.
		if (CarsShopActivity.staticActivity != null) {
			Intent intent = new Intent(this, CarsShopActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else {
			new AsyncTask<String, String, ShopDetailDto>() {

				@Override
				protected ShopDetailDto doInBackground(String... params) {
					// Runs off the UI thread; onPostExecute treats a null result as a network
					// failure.
					return ShopStreetService.getShopDto(carInfo.getOwnerid(),
							null, street_type);
				}

				@Override
				protected void onPreExecute() {
					showProgressDialog();
				}

				@Override
				protected void onPostExecute(ShopDetailDto result) {
					super.onPostExecute(result);
					dismissProgressDialog();
					if (result != null) {
						Intent intent = new Intent(CarDetailsActivity.this,
								CarsShopActivity.class);
						intent.putExtra("_data", result);
						startActivity(intent);
					} else {
						Toast.makeText(CarDetailsActivity.this, "网络异常请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	private void toastToLogin() {
		// Asks before opening LoginActivity; choosing "否" just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(CarDetailsActivity.this);
		builder.setTitle("请先登录").setMessage("您还没有登录，是否现在登录？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(CarDetailsActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("否", null).show();
	}

	public void onContactClick(View v) {
		// Shows the context menu built in onCreate for btnContact; views without a registered menu
		// show nothing.
		v.showContextMenu();
	}

	/**
	 * Mirrors every check change straight to the favourites store: checked saves the whole
	 * listing, unchecked removes it by car detail id.
	 */
	class OnCollectChangedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				CarsStreetService.saveCollectionProduct(mDBService, carInfo);
			} else {
				CarsStreetService.removeCollectionProduct(mDBService,
						carInfo.getCarDetailId());
			}
		}
	}

	private boolean collected() {
		// Reads favourite state by car detail id through ShopStreetService, while saving and
		// removing go through CarsStreetService.
		return ShopStreetService.checkCollectionProduct(mDBService,
				carInfo.getCarDetailId());
	}

	/*
	 * 分享功能
	 */
	public void onClickShare(View view) {
		String webpageUrl = "";
		String text = carInfo.getDesc();
		String title = carInfo.getShorttitle();
		final String[] choices = new String[] { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈",
				"推荐给微信好友" };
		// webpageUrl is empty, so size is 0 and the text budget is the full 130 characters.
		int size = webpageUrl.length();

		// A 200-character plain text yields the title, a space, its first 130 characters and "...
		// "; a 50-character text is used whole, followed by a space.
		String html2Text = StringUtil.html2Text(text);
		final String shareData = //
		(html2Text.length() > 130 - size) ? //
		title + " "
				+ html2Text.substring(0, 130 - size) + "... "
				+ webpageUrl
				: title + " " + html2Text.substring(0, html2Text.length()) + " "
						+ webpageUrl;

		DialogInterface.OnClickListener shareLinstener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which indexes choices: 0 and 1 post the text, 2 calls shareweixinfriends
				// (timeline scene), 3 calls shareweixin (no scene set).
				switch (which) {
				case 0:
					DataAnalysis.onEvent(CarDetailsActivity.this,
							"35shareToSinaWeibo");
					WeiBoMessageSendActivity.sendPostSinaWeibo(
							CarDetailsActivity.this, shareData, null,
							new HYHYShare.HYHYShareCallBack() {
								@Override
								public void onComplete(boolean isok, int CODE) {
									if (isok) {
										Toast.makeText(CarDetailsActivity.this,
												"分享成功", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(CarDetailsActivity.this,
												"分享失败", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
					dialog.cancel();
					break;
				case 1:
					dialog.cancel();
					DataAnalysis.onEvent(CarDetailsActivity.this,
							"35shareToTencentWeibo");
					HYHYShare.createShareTencentWBFactory().share(
							CarDetailsActivity.this, shareData, null);
					break;
				case 2: {
					dialog.cancel();
					DataAnalysis.onEvent(CarDetailsActivity.this,
							"35shareToWeixinFriend");
					// The progress dialog is shown only if the base class has created one.
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					// shareweixinfriends may download the thumbnail, so it runs in the background
					// and the dialog closes on the UI thread afterwards.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							shareweixinfriends();
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);

				}
					break;
				case 3: {
					dialog.cancel();
					DataAnalysis.onEvent(CarDetailsActivity.this,
							"35shareToWeixinFriend");
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							shareweixin();
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);
				}
					break;
				default:
					break;
				}
			}
		};

		new AlertDialog.Builder(this).setTitle("分享")
				.setItems(choices, shareLinstener).create().show();
	}

	protected boolean isHiddenBackBtn() {
		return false;
	}

	/**
	 * Sends a webpage message with the listing's short title, name and a thumbnail to the timeline
	 * scene; called from a background thread by the share dialog.
	 */
	public void shareweixinfriends() {
		String desc = carInfo.getDetailName();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "";

		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = carInfo.getShorttitle();
		msg.description = desc;

		Resources res = getResources();
		Bitmap bitmap = null;

		// Any exception while getting the thumbnail leaves the message without one, and it is
		// still sent.
		try {
			// A null or empty default image uses the bundled icon instead of a download.
			if ((carInfo.getDefault_image() == null)
					|| carInfo.getDefault_image().equals("")) {
				bitmap = BitmapFactory.decodeResource(res,
						R.drawable.weixinicon);
			} else {
				Drawable drawable = ImageUtil.getDrawableFromUrl(carInfo.getDefault_image());
				BitmapDrawable bd = (BitmapDrawable) drawable;
				bitmap = bd.getBitmap();
			}
			msg.setThumbImage(bitmap);
		} catch (Exception e) {
			
		}
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("html");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		// A false return posts to noWeixinInfoHandler so the toast appears on the UI thread.
		boolean issucess = api.sendReq(req);
		if (issucess) {
			issendweixinfriend = true;
		} else {
			noWeixinInfoHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Builds the same message as shareweixinfriends but sets no scene. A thumbnail that fails to
	 * load falls back to the bundled icon.
	 */
	public void shareweixin() {
		String desc = carInfo.getDetailName();

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "";

		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = carInfo.getShorttitle();
		msg.description = desc;

		Resources res = getResources();
		Bitmap bitmap = null;
		if ((carInfo.getDefault_image() == null)
				|| carInfo.getDefault_image().equals("")) {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		} else {
			Drawable drawable = ImageUtil.getDrawableFromUrl(carInfo.getDefault_image());
			BitmapDrawable bd = (BitmapDrawable) drawable;
			if (bd != null) {
				bitmap = bd.getBitmap();
			} else {
				bitmap = BitmapFactory.decodeResource(res,
						R.drawable.weixinicon);
			}
		}
		msg.setThumbImage(bitmap);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("html");
		req.message = msg;

		boolean issucess = api.sendReq(req);
		if (issucess) {
			issendweixin = true;
		} else {
			noWeixinInfoHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Appends the current milliseconds to the prefix, e.g. "html" followed by the timestamp,
	 * giving each request a distinct transaction id; a null type gives the timestamp alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Created during construction on the main thread, so messages sent from the share threads are
	 * handled there, where a Toast can be shown; the message content is ignored.
	 */
	private final Handler noWeixinInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(CarDetailsActivity.this, "请升级至最新版本微信！",
					Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * 浮动标签按钮的普通和选中状态文字
	 */
	class ButtonDatas {

		CharSequence c;

		private static final int FONT_SIZE = 20;

		/**
		 * Weak, so setTexts updates the button only while it is still reachable.
		 */
		WeakReference<RadioButton> btnRef;

		Spanned normal;
		Spanned checked;

		public ButtonDatas(RadioButton btn) {
			btnRef = new WeakReference<RadioButton>(btn);
		}

		/**
		 * Normal text shows normalText and the second text in two colored runs; checked text joins
		 * both in one white run. The button shows whichever matches its current state.
		 */
		public void setTexts(String normalText, String andFollowingRedText) {

			normal = Html
					.fromHtml("<font size=\"" + FONT_SIZE
							+ "\" color=\"#313131\">" + normalText
							+ "</font><font size=\"" + FONT_SIZE
							+ "\" color=\"#ff0000\">" + andFollowingRedText
							+ "</font>");
			checked = Html.fromHtml("<font size=\"" + FONT_SIZE
					+ "\" color=\"#ffffff\">" + normalText
					+ andFollowingRedText + "</font>");
			RadioButton btn = btnRef.get();
			if (btn != null) {
				btn.setText(btn.isChecked() ? checked : normal);
			}
		}

		public Spanned getNormaText() {
			return normal;
		}

		public Spanned getCheckedText() {
			return checked;
		}
	}
}
