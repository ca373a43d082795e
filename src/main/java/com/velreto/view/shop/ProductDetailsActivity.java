/*
 * Shows one product's details screen from the GoodsInfoDto passed in the launching Intent: prices,
 * name, an auto-rotating image banner, and three tabs (description HTML, parameter list, paged
 * comments) that swap into one container under a tab bar that stays pinned at the top while
 * scrolling. Setup runs in a fixed order: tab views first, then tab buttons, then a layout
 * listener that measures the views and calls loadData once real sizes exist. Scroll callbacks both
 * re-place the pinned tab bar and fetch further comment pages in the background. Buttons start
 * other screens for contacting the seller, entering the shop, buying, bookmarking and sharing.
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

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velreto.dto.CommonParam;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.dto.shop.ShippingDto;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.service.BBSService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.PayService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.DataFormatUtil;
import com.velreto.util.ImageUtil;
import com.velreto.util.PhoneJsInterFace;
import com.velreto.util.StringUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.WeiBoMessageSendActivity;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.forum.SendInfoMessageActivity;
import com.velreto.widget.ObservableScrollView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品详情界面
 */
public class ProductDetailsActivity extends BaseShopActivity implements ObservableScrollView.Callbacks, android.widget.CompoundButton.OnCheckedChangeListener {

	/**
	 * The product shown; it must be non-null past the start of onCreate, because nearly every
	 * method reads it without checking.
	 */
	private GoodsInfoDto goodsInfo;
	private View floatTabsHolder;
	private RadioGroup floatTabs;
	private LinearLayout containner;
	private ObservableScrollView scrollView;
	/**
	 * Pixel sizes filled by the first global layout pass; they read zero until then.
	 */
	private int floatTabsWidth, floatTabsHeight, scrollViewWdith, scrollViewHeight;
	private RadioButton btnPics, btnPreferences, btnComments;
	private View tab0, tab1, tab2, commentsLoadingIndicator, comments_nomore_indicator;
	private String[] tabTitles;

	LayoutInflater inflater;
	private ViewPager titleViewPager;
	private int viewPagerHeight, viewPagerWdith;
	/**
	 * Delay in milliseconds between automatic banner page turns.
	 */
	private static final int PAGE_CHANGE_TIME_INTERVAL = 3000;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Main-thread handler that runs the banner rotation and the delayed isLoading resets;
	 * onDestroy clears all of its callbacks.
	 */
	private Handler handler = new Handler();

	private View bottemBar;
	private TextView tvOriginalPrize;
	private TextView tvBestPrize;
	private TextView tvGoodsName;
	/**
	 * Checked means the product is stored in the local collection held by mDBService.
	 */
	private CheckBox cbCollect;// 设置收藏

	private ImageView btnContact;

	private ArrayList<RadioButton> btnList;

	private ArrayList<View> viewList;// 这里面包括所有 tab 内容界面 对应的view，数组的 index 与 对应的 radio button 在 相应的btnList 中的下标一致

	/**
	 * A missing goodsInfo extra ends the activity with RESULT_CANCELED before any view reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_layout_product_details);

		goodsInfo = (GoodsInfoDto) getIntent().getSerializableExtra("goodsInfo");

		if (goodsInfo == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The API object must be registered under the app id before shareweixin or
		// shareweixinfriends can send through it.
		api = WXAPIFactory.createWXAPI(this, CommonParam.weixinAPP_ID, false);
		api.registerApp(CommonParam.weixinAPP_ID);
		commentsNoMoreData = false;

		setTitleName("商品详情");

		tvOriginalPrize = (TextView) findViewById(R.id.tvOriginalPrice);
		// The strike-through paint flag marks the original price as replaced by the best price
		// shown next to it.
		tvOriginalPrize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvOriginalPrize.setText("￥" + goodsInfo.getPice());

		tvBestPrize = (TextView) findViewById(R.id.tvBestPrice);
		tvBestPrize.setText("￥" + goodsInfo.getPice_pro());

		tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);
		tvGoodsName.setText(goodsInfo.getGoodsname());

		bottemBar = findViewById(R.id.bottombar);

		cbCollect = (CheckBox) findViewById(R.id.cbCollect);
		// The stored state is applied before the listener is attached, so this first setChecked
		// does not write to the database.
		cbCollect.setChecked(collected());
		cbCollect.setOnCheckedChangeListener(new OnCollectChangedListener());

		btnContact = (ImageView) findViewById(R.id.btnContact);
		// onContactClick opens this menu; item 0 sends a private message to the owner, item 1
		// opens the dialer.
		btnContact.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 1, 0, "私信联系");
				menu.add(0, 2, 0, "电话联系");
				menu.setHeaderTitle("联系方式");
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						// An empty uid means no user is logged in, so the login screen is opened
						// instead.
						final String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
						if (TextUtils.isEmpty(uid)) {
							startActivity(new Intent(getApplicationContext(), LoginActivity.class));
						} else {
							// The message history is fetched off the main thread; the resulting
							// list goes to SendInfoMessageActivity as a Serializable extra.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									Map<String, String> sendDataParam = new HashMap<String, String>();
									sendDataParam.put("fromuid", uid);
									sendDataParam.put("touid", goodsInfo.getOwnerid());
									sendDataParam.put("uid", String.valueOf(uid));
									String content = BBSService.getInstance().getMessageContent(sendDataParam);

									List dataList = BBSService.getInstance().getMessageContentList(content);

									Intent it = new Intent(ProductDetailsActivity.this,
											SendInfoMessageActivity.class);
									it.putExtra("fromuid", uid);
									it.putExtra("touid", goodsInfo.getOwnerid());
									it.putExtra("uid", uid);
									it.putExtra("bbsendMessageList", (Serializable) dataList);
									it.putExtra("username", goodsInfo.getOwnername());
									startActivity(it);
									return null;
								}

							}.execute();
						}
						return true;
					}
				});

				menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						// ACTION_DIAL only fills the dialer with the owner's number; the user
						// still places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						Uri data = Uri.parse("tel:" + goodsInfo.getOwnertel());
						intent.setData(data);
						startActivity(intent);
						return true;
					}
				});
			}
		});

		// The inflater must be set before initTabViews, which uses it to inflate tab0.
		inflater = getLayoutInflater();
		scrollView = (ObservableScrollView) findViewById(R.id.main_scrollview);
		titleViewPager = (ViewPager) findViewById(R.id.product_details_banner_viewpager);
		// initTabViews must run before initButtons, because initButtons checks the first tab and
		// onCheckedChanged then reads viewList.
		initTabViews();
		initButtons();
		setFloatScroll();
	}

	/**
	 * 加载内容
	 */
	private void loadData() {
		// Called once from the first global layout pass, so loadTitleViewPager can size banner
		// images with the measured pager width and height.
		loadPicsTab(goodsInfo.getDesc());
		loadPreferenceTab(goodsInfo.getParams());
		loadComments(goodsInfo.getComments());
		loadTitleViewPager(goodsInfo.getImages());
	}

	/**
	 * 加载第一个图片文字介绍
	 * 
	 * @param html
	 */
	@SuppressLint("JavascriptInterface")
	private void loadPicsTab(String html) {
		LinearLayout content = (LinearLayout) tab0.findViewById(R.id.ll_pics_content);

		// The WebView is built in code and added to tab0's content layout each time this runs.
		WebView webView = new WebView(this);// 有关这个商品详情外的html设计的页面属性是 可以在shoppicshow.html这个页面设置的代码进行调整

		webView.setWebChromeClient(new WebChromeClient());
		webView.setFocusable(false);
		webView.setClickable(true);
		webView.setLongClickable(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.parseColor("#ffffffff"));

		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);

		// Exposes this activity to page scripts as "javatojs", so a tapped image can call
		// setImgSrc.
		webView.addJavascriptInterface(this, "javatojs");

		// A PhoneJsInterFace exposed as "phonejs" whose login and share methods do nothing and
		// whose getMacAddress returns null.
		webView.addJavascriptInterface(new PhoneJsInterFace(mDBService, this.getApplicationContext()) {

			@JavascriptInterface
			public void login(String jsmethod) {
			}

			@JavascriptInterface
			public String getMacAddress() {
				return null;
			}

			@JavascriptInterface
			public void shareweixin(String shareurl, String shareimageurl, String sharetitle, String sharecontent) {
			}

			@JavascriptInterface
			public void shareweixinfriends(String shareurl, String shareimageurl, String sharetitle, String sharecontent) {
			}

		}, "phonejs");
		// Cached content is used when present, and the network only otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// The asset template's {picsplace} marker is replaced by the product's description HTML,
		// which is then loaded under an about:blank base URL.
		String file = DataFormatUtil.getInstance().getFromAssets(this, "shoppicshow.html");
		file = file.replace("{picsplace}", html);

		webView.loadDataWithBaseURL("about:blank", file, "text/html", "UTF-8", null);

		content.addView(webView);
	}

	/**
	 * 加载商品参数列表
	 * 
	 * @param params
	 */
	private void loadPreferenceTab(LinkedHashMap<String, String> params) {
		// Old rows are removed first, so a repeated call rebuilds the list instead of appending to
		// it.
		LinearLayout content = (LinearLayout) tab1.findViewById(R.id.ll_prefs_content);
		content.removeAllViews();
		TextView tv;
		// LinkedHashMap iterates in insertion order, so parameters show in the order they were put
		// into the map, one "key：value" row each.
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			tv = (TextView) inflater.inflate(R.layout.shop_layout_product_details_tab1_item, null);
			tv.setText(entry.getKey() + "：" + entry.getValue());
			content.addView(tv);
		}
	}

	/**
	 * 加载评论
	 * 
	 * @param comments
	 */
	private void loadComments(ArrayList<GoodsInfoDto.ShopCommentDto> comments) {
		// currentComments keeps every comment loaded so far; loadMoreComments compares its size
		// with the total count to decide whether more pages exist.
		currentComments.addAll(comments);
		LinearLayout content = (LinearLayout) tab2.findViewById(R.id.ll_comments_content);
		commentsLoadingIndicator = tab2.findViewById(R.id.comments_loading_indicator);
		comments_nomore_indicator = tab2.findViewById(R.id.comments_nomore_indicator);
		// With a total count of zero or less the loading indicator is hidden, so onScrollChanged,
		// which needs it shown, never asks for more.
		if (goodsInfo.getCommentscounts() <= 0) {
			commentsLoadingIndicator.setVisibility(View.GONE);
		}

		content.removeAllViews();
		for (GoodsInfoDto.ShopCommentDto dto : comments) {
			View view = inflater.inflate(R.layout.shop_layout_product_details_tab2_item, null);
			TextView tvComments = (TextView) view.findViewById(R.id.tv_comment);
			TextView tvProductType = (TextView) view.findViewById(R.id.tv_producttype);
			TextView tvUname = (TextView) view.findViewById(R.id.tv_uname);
			TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
			tvComments.setText(dto.getComment());
			tvProductType.setText(dto.getAnonymous());
			tvUname.setText(dto.getBuyer_name());
			// evaluation_time is read as seconds: appending "000" multiplies by 1000 to get
			// milliseconds, so "12" becomes 12000 ms, then it is formatted as yyyy-MM-dd.
			tvDate.setText(sdf.format(new Date(Long.valueOf(dto.getEvaluation_time() + "000"))));
			content.addView(view);
		}
		// The tab label is rebuilt from the title plus the total count, in red while unselected.
		ButtonDatas buttonDatas = (ButtonDatas) btnComments.getTag();
		buttonDatas.setTexts("评论", goodsInfo.getCommentscounts() + "");
		// The first page is taken to be loaded, so the next fetch in loadMoreComments asks for
		// page 2.
		currentPage = 1;
	}

	protected boolean isHiddenBackBtn() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the stored state when returning to this screen; if it changed, the listener
		// fires and writes that same state back.
		cbCollect.setChecked(collected());
	}

	@Override
	protected void onDestroy() {
		// Clears the pending banner rotation and isLoading resets so they do not run after the
		// activity is gone.
		super.onDestroy();
		// 停止标题图片的自动轮播
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 初始化tab view
	 */
	private void initTabViews() {
		containner = (LinearLayout) findViewById(R.id.ll_containner);

		// All three tab views are inflated up front and kept; switching tabs only moves them in
		// and out of containner.
		tab0 = inflater.inflate(R.layout.shop_layout_product_details_tab0, null);
		tab1 = getLayoutInflater().inflate(R.layout.shop_layout_product_details_tab1, null);
		tab2 = getLayoutInflater().inflate(R.layout.shop_layout_product_details_tab2, null);
		viewList = new ArrayList<View>();
		viewList.add(tab0);
		viewList.add(tab1);
		viewList.add(tab2);
	}

	/**
	 * 加载图片显示列表
	 * 
	 * @param images
	 *            URl集合
	 */
	private void loadTitleViewPager(ArrayList<String> images) {
		// Each image URL gets an ImageView sized to the measured pager and filled in by
		// imageDownloadLocation.
		int imagesLen = images.size();
		final ArrayList<View> viewList = new ArrayList<View>(imagesLen);
		ImageView iv;
		for (int i = 0; i < imagesLen; i++) {
			iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new ViewGroup.LayoutParams(viewPagerWdith, viewPagerHeight));
			imageDownloadLocation.download(images.get(i), iv);
			viewList.add(iv);
		}
		// The adapter hands out the prebuilt views by position and removes them again on destroy;
		// nothing is recreated per page.
		titleViewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View view = viewList.get(position);
				container.addView(view);
				return view;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(viewList.get(position));
			}

			public int getCount() {
				return viewList.size();
			}
		});
		// Rotation steps on by one page every interval and wraps: with 3 images, 0→1, 1→2, 2→0.
		// With one image or none the task does not post itself again, so rotation stops.
		handler.postDelayed(new Runnable() {
			public void run() {
				int size = viewList.size();
				int currentItem = titleViewPager.getCurrentItem();
				if (size > 1) {
					int toPage;
					if (currentItem == 0) {
						toPage = 1;
					} else {
						toPage = (currentItem + 1) % size;
					}
					titleViewPager.setCurrentItem(toPage, true);// 第二个参数为真时会带平滑过渡效果
					handler.postDelayed(this, PAGE_CHANGE_TIME_INTERVAL);
				}
			}
		}, PAGE_CHANGE_TIME_INTERVAL);
	}

	/**
	 * 改变当前内容
	 * 
	 * @param v
	 */
	private void changeTabTo(View v) {
		// Only one tab view is in the container at a time; the one removed stays in viewList for
		// reuse.
		containner.removeAllViews();
		containner.addView(v);
	}

	/**
	 * 初始化list
	 */
	private void initButtons() {
		// The string array must hold at least three titles, one per tab.
		tabTitles = getResources().getStringArray(R.array.float_tabs_title);
		floatTabs = (RadioGroup) findViewById(R.id.float_tabs);
		btnPics = (RadioButton) floatTabs.findViewById(R.id.rb_pics);
		btnPreferences = (RadioButton) floatTabs.findViewById(R.id.rb_preference);
		btnComments = (RadioButton) floatTabs.findViewById(R.id.rb_comments);
		btnList = new ArrayList<RadioButton>();
		btnList.add(btnPics);
		btnList.add(btnPreferences);
		btnList.add(btnComments);

		// Listeners are attached before the final setChecked so that call runs onCheckedChanged
		// and puts the first tab into the container.
		btnPics.setOnCheckedChangeListener(this);
		btnPreferences.setOnCheckedChangeListener(this);
		btnComments.setOnCheckedChangeListener(this);

		// Each button gets its ButtonDatas tag before any check change, since onCheckedChanged
		// casts the tag and uses it at once.
		ButtonDatas bd0 = new ButtonDatas(btnPics);
		bd0.setTexts(tabTitles[0], "");
		btnPics.setTag(bd0);

		ButtonDatas bd1 = new ButtonDatas(btnPreferences);
		bd1.setTexts(tabTitles[1], "");
		btnPreferences.setTag(bd1);

		ButtonDatas bd2 = new ButtonDatas(btnComments);
		bd2.setTexts(tabTitles[2], "23");
		btnComments.setTag(bd2);

		btnPics.setChecked(true);
	}

	/**
	 * View 滚动的时候 做出的处理 （当 tab 栏滚动到顶部时，floatTabs 应该停留在显示屏顶部）
	 */

	private void setFloatScroll() {
		// float_tabs_holder fixes where the tab bar sits in the layout; onScrollChanged uses its
		// top as the lowest position for the floating tabs.
		floatTabsHolder = findViewById(R.id.float_tabs_holder);
		scrollView.setCallbacks(this);
		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		// Runs after every layout pass; the measured sizes come only after layout, which is why
		// loading waits for this callback.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean loaded = false;

			@Override
			public void onGlobalLayout() {// 布局加载完成的时候被调用 （可以获得控件实际大小，例如宽高度）
				// The loaded flag makes measuring and loadData run only on the first pass, so
				// content is not added twice.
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
				// Every layout pass can put floatTabs back at its own layout position, so it is
				// pinned again for the current scroll offset.
				onScrollChanged(scrollView.getScrollY());
			}
		});
	}

	/**
	 * Called from page script when an image is tapped; opens ImageViewShow on that image with all
	 * image URLs.
	 */
	@JavascriptInterface
	public void setImgSrc(String image, String[] images) {
		int id = 0;
		// Takes the last case-insensitive match and stays 0 if none matches: for [a, b, c] and
		// "B", id is 1.
		for (int i = 0; i < images.length; i++) {
			if (image.equalsIgnoreCase(images[i])) {
				id = i;
			}
		}
		String title = "商品图片";
		Intent intent = new Intent(ProductDetailsActivity.this, ImageViewShow.class);
		// 打包，然后再跳转到另一个Activity中去
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);// id，表示要启动哪个图片
		bundle.putStringArray("imgSrc", images);
		bundle.putString("title", title);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY) {// 滚动监听：悬浮的 floatTabs 不会滚出顶部，滚到底部时加载更多评论
		// The tab bar never sits above the holder, and follows the scroll once it passes it:
		// holder top 400 with scrollY 250 gives 400, scrollY 600 gives 600, keeping the bar at the
		// top of the screen.
		int top = java.lang.Math.max(floatTabsHolder.getTop(), scrollY);
		floatTabs.layout(0, top, floatTabsWidth, floatTabsHeight + top);

		// More comments load only while the comments tab is selected, the scroll has reached the
		// bottom (content height minus viewport height is at most scrollY), no load is running,
		// and the loading indicator is visible.
		if (btnComments.isChecked() && scrollView.getChildAt(0).getHeight() - scrollViewHeight <= scrollY && !isLoading && commentsLoadingIndicator.isShown()) {
			loadMoreComments();
		}
	}

	/**
	 * 加载更多的留言
	 */
	private void loadMoreComments() {
		// Once a fetch has come back empty, no more requests are sent; only the no-more indicator
		// is shown.
		if (commentsNoMoreData) {
			commentsLoadingIndicator.setVisibility(View.GONE);
			comments_nomore_indicator.setVisibility(View.VISIBLE);
		} else {
			commentsLoadingIndicator.setVisibility(View.VISIBLE);
			comments_nomore_indicator.setVisibility(View.GONE);
			isLoading = true;
			// No comments yet, or as many as the total count, means nothing is left to fetch.
			final int currentSize = currentComments.size();
			if (currentSize <= 0 || currentSize >= goodsInfo.getCommentscounts()) {
				commentsLoadingIndicator.setVisibility(View.GONE);
				comments_nomore_indicator.setVisibility(View.VISIBLE);
			} else {
				new AsyncTask<Void, Void, GoodsInfoDto>() {
					protected GoodsInfoDto doInBackground(Void... params) {
						// currentPage is raised before the request, so after the first page the
						// calls ask for 2, 3 and so on.
						return ShopStreetService.getGoodsInfo(goodsInfo.getGoodsid(), ++currentPage);
					};

					protected void onPostExecute(GoodsInfoDto result) {
						// A null result or an empty page ends paging for good by setting
						// commentsNoMoreData.
						if (result == null || result.getComments() == null || result.getComments().size() <= 0) {
							commentsNoMoreData = true;
							commentsLoadingIndicator.setVisibility(View.GONE);
							comments_nomore_indicator.setVisibility(View.VISIBLE);
							// isLoading is reset half a second later, so scroll events arriving
							// right away do not start another fetch.
							handler.postDelayed(new Runnable() {
								public void run() {
									isLoading = false;
								}
							}, 500);
							return;
						} else {
							if (result != null) {
								ArrayList<GoodsInfoDto.ShopCommentDto> comments = result.getComments();
								if (comments.size() > 0) {
									commentsLoadingIndicator.setVisibility(View.VISIBLE);
									comments_nomore_indicator.setVisibility(View.GONE);
								} else {
									return;
								}
								// New rows are appended under the existing ones; unlike
								// loadComments, the container is not cleared here.
								currentComments.addAll(comments);
								LinearLayout content = (LinearLayout) tab2.findViewById(R.id.ll_comments_content);
								commentsLoadingIndicator = tab2.findViewById(R.id.comments_loading_indicator);

								for (GoodsInfoDto.ShopCommentDto dto : comments) {
									View view = inflater.inflate(R.layout.shop_layout_product_details_tab2_item, null);
									TextView tvComments = (TextView) view.findViewById(R.id.tv_comment);
									TextView tvProductType = (TextView) view.findViewById(R.id.tv_producttype);
									TextView tvUname = (TextView) view.findViewById(R.id.tv_uname);
									TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
									tvComments.setText(dto.getComment());
									tvProductType.setText(dto.getAnonymous());
									tvUname.setText(dto.getBuyer_name());
									tvDate.setText(sdf.format(new Date(Long.valueOf(dto.getEvaluation_time() + "000"))));
									content.addView(view);
								}
								// Having reached the total count switches to the no-more
								// indicator, which also stops onScrollChanged from calling again.
								if (goodsInfo.getCommentscounts() <= currentComments.size()) {
									commentsLoadingIndicator.setVisibility(View.GONE);
									comments_nomore_indicator.setVisibility(View.VISIBLE);
								}
								// The same half-second delay before another page may load.
								handler.postDelayed(new Runnable() {
									public void run() {
										isLoading = false;
									}
								}, 500);
							}
						}
					};
				}.execute();
			}
		}
	}

	/**
	 * Last comment page requested; loadComments sets it to 1, and each background fetch raises it
	 * first.
	 */
	int currentPage = 0;
	/**
	 * True while a comment page is being fetched or during the half-second pause after it.
	 */
	boolean isLoading = false;
	/**
	 * Set after an empty or failed fetch; from then on loadMoreComments only shows the no-more
	 * indicator.
	 */
	private boolean commentsNoMoreData = false;
	private ArrayList<GoodsInfoDto.ShopCommentDto> currentComments = new ArrayList<GoodsInfoDto.ShopCommentDto>();

	/**
	 * The RadioGroup unchecks the old button when a new one is checked, so this runs twice: the
	 * new tab's view is shown with checked text, the old button goes back to its normal text.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ButtonDatas bd = (ButtonDatas) buttonView.getTag();
		if (isChecked) {
			// The button's index in btnList is also the index of its view in viewList.
			int position = btnList.lastIndexOf(buttonView);
			View view = viewList.get(position);
			changeTabTo(view);

			buttonView.setText(bd.getCheckedText());
		} else {
			buttonView.setText(bd.getNormaText());
		}
	}

	/**
	 * Holds the two styled labels of one tab button: unchecked shows the title in dark grey
	 * followed by red extra text, checked shows both in white.
	 */
	class ButtonDatas {
		private static final int FONT_SIZE = 20;
		private Spanned normal, checked;

		/**
		 * A weak reference, so this tag object does not keep the button alive on its own.
		 */
		WeakReference<RadioButton> btnRef;
		CharSequence c;

		public ButtonDatas(RadioButton btn) {
			btnRef = new WeakReference<RadioButton>(btn);
		}

		/**
		 * Rebuilds both labels and applies the one matching the button's current checked state at
		 * once, if the button still exists.
		 */
		public void setTexts(String normalText, String andFollowingRedText) {
			normal = Html.fromHtml("<font size=\"" + FONT_SIZE + "\" color=\"#313131\">" + normalText + "</font>" + "<font size=\"" + FONT_SIZE
					+ "\" color=\"#ff0000\">" + andFollowingRedText + "</font>");
			checked = Html.fromHtml("<font size=\"" + FONT_SIZE + "\" color=\"#ffffff\">" + normalText + andFollowingRedText + "</font>");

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

	/**
	 * 点击进入店铺，如果店铺界面已存在就直接进入，否则获取详情并且进入商品所属的店铺
	 * 
	 * @param v
	 */
	public void onEnterShopClick(View v) {
		// When ShopActivity.staticActivity is set, ShopActivity is started with no extras;
		// otherwise the shop is fetched first and passed as "_data".
		if (ShopActivity.staticActivity != null) {
			Intent intent = new Intent(this, ShopActivity.class);
			startActivity(intent);
		} else {
			new AsyncTask<String, String, ShopDetailDto>() {
				@Override
				protected ShopDetailDto doInBackground(String... arg0) {
					// The shop is looked up by the product owner's id and the inherited
					// street_type.
					return ShopStreetService.getShopDto(goodsInfo.getOwnerid(), null, street_type);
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
						Intent intent = new Intent(ProductDetailsActivity.this, ShopActivity.class);
						intent.putExtra("_data", result);
						startActivity(intent);
					} else {
						Toast.makeText(ProductDetailsActivity.this, "网络异常请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	/**
	 * 弹出提示框，跳转到登陆
	 */
	private void toastToLogin() {
		// Yes opens the login screen; no just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请先登录").setMessage("您还没有登录，是否现在登录？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ProductDetailsActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("否", null).show();
	}

	/**
	 * 点击立即购买，获取 物流 跳转至购买界面
	 * 
	 * @param v
	 */
	public void onBuyNowClick(View v) {
		// Buying needs a logged-in user; an empty uid shows the login prompt instead.
		String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();// 去注册的uid来判定是否登陆
		if (TextUtils.isEmpty(uid)) {
			toastToLogin();
		} else {
			new AsyncTask<String, String, ArrayList<ShippingDto>>() {
				@Override
				protected void onPreExecute() {
					// 设置进度
					mProgressDialog.show();
				}

				@Override
				protected ArrayList<ShippingDto> doInBackground(String... params) {
					// The shipping options come from the store that owns the product.
					return PayService.getShippingList(goodsInfo.getOwnerid());
				}

				@Override
				protected void onPostExecute(ArrayList<ShippingDto> result) {
					mProgressDialog.dismiss();
					// At least one shipping option is needed to open ShopPayActivity; a null or
					// empty list shows a network error toast.
					if (result != null && result.size() > 0) {
						Intent intent = new Intent(ProductDetailsActivity.this, ShopPayActivity.class);
						intent.putExtra("storeid", goodsInfo.getOwnerid());// 存放 商品 所属 店铺 的 id
						intent.putExtra("goodsid", goodsInfo.getGoodsid());
						intent.putExtra("goodsname", goodsInfo.getGoodsname());
						intent.putExtra("price_pro", goodsInfo.getPice_pro());
						intent.putExtra("shippinglist", result);
						startActivity(intent);
					} else {
						Toast.makeText(ProductDetailsActivity.this, "网络异常请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	/**
	 * 点击商家按钮时 弹出选框：私信联系，电话联系
	 * 
	 * @param v
	 */
	public void onContactClick(View v) {
		// Opens the menu built by the listener set on btnContact in onCreate.
		v.showContextMenu();
	}

	/**
	 * Checking saves the whole product into the local collection; unchecking removes it by goods
	 * id.
	 */
	class OnCollectChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				ShopStreetService.saveCollectionProduct(mDBService, goodsInfo);
			} else {
				ShopStreetService.removeCollectionProduct(mDBService, goodsInfo.getGoodsid());
			}
		}
	}

	private boolean collected() {
		return ShopStreetService.checkCollectionProduct(mDBService, goodsInfo.getGoodsid());
	}

	/**
	 * Builds the share text and offers four targets; the third and fourth use the WXAPI in a
	 * background task behind the progress dialog.
	 */
	public void onClickShare(View view) {
		String webpageUrl = "";
		String text = goodsInfo.getDesc();
		String title = goodsInfo.getShorttitle();
		String[] choices;
		choices = new String[] { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "推荐给微信好友" };

		// The text limit is 130 characters minus the URL length: with a 10-character URL, a
		// 200-character plain text is cut to its first 120 characters and "... ".
		int size = webpageUrl.length();
		// The description is HTML, so it is turned into plain text before its length is measured.
		text = StringUtil.html2Text(text);
		String shareData = "";
		if (text.length() > 130 - size) {
			shareData = title + " " + text.substring(0, 130 - size) + "... " + webpageUrl;
		} else {
			shareData = title + " " + text.substring(0, text.length()) + " " + webpageUrl;
		}
		final String shareDataFinal = shareData;
		DialogInterface.OnClickListener shareLinstener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HYHYShare newinstance;
				switch (which) {
				case 0:
					// Each choice logs an analytics event before sharing.
					DataAnalysis.onEvent(ProductDetailsActivity.this, "35shareToSinaWeibo");
					WeiBoMessageSendActivity.sendPostSinaWeibo(ProductDetailsActivity.this, shareDataFinal, null, new HYHYShare.HYHYShareCallBack() {

						public void onComplete(boolean isok, int CODE) {
							if (isok) {
								Toast.makeText(ProductDetailsActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ProductDetailsActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
							}
						}
					});

					dialog.cancel();
					break;
				case 1:
					dialog.cancel();
					DataAnalysis.onEvent(ProductDetailsActivity.this, "35shareToTencentWeibo");
					newinstance = HYHYShare.createShareTencentWBFactory();
					newinstance.share(ProductDetailsActivity.this, shareDataFinal, null);
					break;
				case 2:
					dialog.cancel();
					DataAnalysis.onEvent(ProductDetailsActivity.this, "35shareToWeixinFriend");
					// The dialog is shown only if not already showing, and onPostExecute dismisses
					// it only if it still is.
					if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							shareweixinfriends();

							return null;
						}

						protected void onPostExecute(Void result) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute();
					break;
				case 3:
					dialog.cancel();
					DataAnalysis.onEvent(ProductDetailsActivity.this, "35shareToWeixinFriend");
					if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							shareweixin();

							return null;
						}

						protected void onPostExecute(Void result) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute();
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("分享").setItems(choices, shareLinstener).create().show();
	}

	/**
	 * Sends a web page message with the short title, goods name as description, and a thumbnail to
	 * the timeline scene. Runs on a background thread because the thumbnail may be downloaded.
	 */
	public void shareweixinfriends() {
		String desc = goodsInfo.getGoodsname();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "";

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;

		// title
		msg.title = goodsInfo.getShorttitle();
		msg.description = desc;
		Drawable drawable;
		Resources res = getResources();
		try {
			Bitmap bitmap;
			// Without a default image URL the bundled icon is the thumbnail.
			if (goodsInfo.getDefault_image() == null || goodsInfo.getDefault_image().equals("")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			} else {
				drawable = ImageUtil.getDrawableFromUrl(goodsInfo.getDefault_image());
				BitmapDrawable bd = (BitmapDrawable) drawable;
				bitmap = bd.getBitmap();
			}

			// Any exception while getting or setting the thumbnail is dropped, and the message is
			// sent without one.
			msg.setThumbImage(bitmap);
		} catch (Exception e) {

		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("html");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// sendReq returning false shows the upgrade toast through the main-thread handler.
		boolean issucess = api.sendReq(req);
		if (issucess) {
			issendweixinfriend = true;
		} else {
			noWeixinInfoHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Same message as shareweixinfriends, but no scene is set, so the SDK's default scene is used.
	 */
	public void shareweixin() {
		String desc = goodsInfo.getGoodsname();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "";

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;

		// title
		msg.title = goodsInfo.getShorttitle();
		msg.description = desc;
		Drawable drawable;
		Resources res = getResources();

		Bitmap bitmap;
		if (goodsInfo.getDefault_image() == null || goodsInfo.getDefault_image().equals("")) {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		} else {
			drawable = ImageUtil.getDrawableFromUrl(goodsInfo.getDefault_image());
			BitmapDrawable bd = (BitmapDrawable) drawable;
			// A failed download gives a null drawable, and the bundled icon is used instead.
			if (bd != null) {
				bitmap = bd.getBitmap();
			} else {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}

		}
		msg.setThumbImage(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("html");
		req.message = msg;
		// A false return from sendReq is reported by the toast handler below.
		boolean issucess = api.sendReq(req);
		if (issucess) {
			issendweixin = true;
		} else {
			noWeixinInfoHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created with the activity on the main thread, so share code on a background thread can show
	 * a toast through it.
	 */
	private final Handler noWeixinInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(ProductDetailsActivity.this, "请升级至最新版本微信！", Toast.LENGTH_SHORT).show();
		};
	};

	private IWXAPI api;
	private boolean issendweixin = false;
	private boolean issendweixinfriend = false;

	/**
	 * Joins the type with the current millisecond count, e.g. "html" followed by that number, to
	 * tag each send request; a null type gives just the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
