/*
 * Shows promotional activity articles that the user swipes through in a ViewPager, with each
 * article rendered from an HTML template in its own CustomWebView. onCreate posts a
 * ContnetTypeData of type 0 to the setContent handler. That handler reads the article from the
 * local database, or sends the request to a network handler that posts a ContentDto back, and then
 * builds a web view and appends it to mListViews. Creating a pager page prefetches the following
 * article through callNext. Selecting a page rewrites the shared current_* fields, which the menu,
 * sharing, comment and JavaScript bridge methods all read. The page script calls back into this
 * activity under the name "javatojs".
 */
package com.velreto.view.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.velreto.dto.Collection;
import com.velreto.dto.CollectionNewDto;
import com.velreto.dto.CommentDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.ContnetTypeData;
import com.velreto.dto.TitleListDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.BaseWebViewClient;
import com.velreto.util.DataFormatUtil;
import com.velreto.util.HttpQuery;
import com.velreto.util.ImageUtil;
import com.velreto.util.NetUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.StringUtil;
import com.velreto.view.BrowserSettings;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.PriceExchangeActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopShareActivity;
import com.velreto.widget.CustomWebView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * mDBService, mProgressDialog, street_type and the share helpers used throughout are inherited.
 * The complete*Success methods below are callbacks from the base share activity.
 */
public class CarsActivitysContentActivity extends BaseShopShareActivity {

	/**
	 * Message codes. In this class only REFRESH_DATA is sent, to mHandler, and mHandler ignores
	 * the code.
	 */
	public static final int FIRSTREFRESH_DATA = 3;
	public static final int FIRST_FRONT = 18;
	public static final int MENU_ALERT_MSG = 5;
	public static final int REFRESH_DATA = 1;
	public static final int SECOND_FRONT = 19;
	public static final int THIRD_FRONT = 20;

	/**
	 * Static so that the static setFullScreen and cancelFullScreen can reach it. It is assigned in
	 * initMenu, and every instance of the activity shares it.
	 */
	public static RelativeLayout menu;
	/**
	 * 点击的项。
	 */
	public static int clickselect = -1;

	private ImageButton menu1;
	private ImageButton menu2;
	/**
	 * Static for the same reason as menu. It is null until initMenu runs, so the full-screen
	 * methods depend on initMenu having run first.
	 */
	private static RelativeLayout titleBar;
	public static Window window;
	/**
	 * Screen size in density-independent units, computed in onCreate and substituted into the
	 * article template as {maxwidth}. For example, a 1080-pixel-wide screen at density 3 gives
	 * 1080/3 - 30 = 330.
	 */
	public static int maxwidth = 0;
	public static int maxhight = 0;
	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * Starts true, so comment avatars use the bundled placeholder until setContent decides per
	 * article.
	 */
	private boolean hiddenPic = true;
	private boolean menu_flag = false;
	private CommentDataDto tempDataDto = new CommentDataDto();
	/**
	 * Page now on screen and its ContentDto. Set by setContent for the first article and by
	 * onPageSelected afterwards; comment, share, collection and bridge methods all read these.
	 */
	private CustomWebView current_webview;
	private String current_imgSrc;
	private String current_content;
	private String current_contentTitle;
	public RadioGroup mainbtGroup;

	/**
	 * Backing list of the pager adapter, holding one CustomWebView per loaded article with its
	 * ContentDto as the view tag. setContent only appends, so page positions never shift.
	 */
	private LinkedList<View> mListViews;
	public Map current_comment;
	private ContentDto current_contentDto;
	private ViewPager awesomePager;
	private String sectionid;
	/**
	 * 文字大小。
	 */
	private int size;
	/**
	 * Indexed by size: index 0, 1 and 2 give default font sizes 18, 19 and 20, matching the switch
	 * cases in setSize and setBrowserSize.
	 */
	private int[] sizes = { 18, 19, 20 };
	/**
	 * Read from the launch intent with a default of true. When true, the template's
	 * _hiddenpriceexchange marker becomes "true".
	 */
	private boolean hiddenpriceexchangebtn;
	/**
	 * Set once loadCommentsData finishes without throwing.
	 */
	public boolean loadingEnd = false;
	public boolean firstComments_flag = true;
	/**
	 * Id of the last comment shown. more() reloads it from the current web view's
	 * R.id.lastcommentid tag, so paging follows the article on screen.
	 */
	public String lastCommentId;
	Map addparam = new HashMap();
	private Bundle bundle;
	/**
	 * Static list of TitleListDto rows passed in by the caller. Matching rows are marked read, and
	 * onPageSelected can append further rows to it. listRowPos stores the 1-based row of the
	 * article last selected.
	 */
	public static List dataList = null;
	public static int listRowPos = 0;

	private String id;

	/**
	 * Dismisses the progress dialog for any message, whatever its code.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The platform only accepts window features requested before content is set, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_layout_cars_contentgallery);
		bundle = getIntent().getExtras();
		dataList = (List) getIntent().getSerializableExtra("dataList");
		hiddenpriceexchangebtn = this.getIntent().getBooleanExtra(
				"hiddenpriceexchangebtn", true);
		// init must run before the first message is handled, because setContent adds to mListViews
		// and notifies awesomeAdapter.
		init();
		setTitleName("促销活动");
		id = getIntent().getStringExtra("id");
		sectionid = getIntent().getStringExtra("sectionid");

		ContnetTypeData data = new ContnetTypeData();
		data.setId(id);
		data.setSectionId(sectionid);
		// Type 0 marks the article opened from the list. If the local database has no such
		// article, setContent shows a toast and leaves the activity.
		data.setContentType(0);
		Message msg = new Message();
		msg.obj = data;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHight = dm.heightPixels;
		float density = dm.density;
		 // For example, a 1080x1920-pixel screen at density 3 gives maxwidth 360 - 30 = 330 and
		 // maxhight 640.
		 maxwidth = (int) (screenWidth / density) - 30;
		 maxhight = (int) (screenHight / density);

		// sendMessage only queues the message, so setContent runs after onCreate returns, and
		// maxwidth is set by then.
		setContent.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes any progress dialog left showing when another screen was opened, such as the
		// image viewer started by setImgSrc.
		dismissProgressDialog();
	}

	public void init() {
		// The stored value is expected to be 0, 1 or 2, because it indexes sizes. parseInt throws
		// if the config item is missing or not numeric. onDestroy writes it back.
		size = Integer.parseInt(mDBService.getConfigItem("fontsize"));
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) this.findViewById(R.id.awesomepager);
		mListViews = new LinkedList<View>();
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Makes the selected page current and refreshes everything tied to it: the reward
			// banner, comments, font size and favourite icon, plus the read flag in dataList.
			@Override
			public void onPageSelected(int position) {
				try {
					// The position indexes mListViews directly, because instantiateItem serves the
					// same list in the same order.
					current_webview = (CustomWebView) mListViews.get(position);
					current_contentDto = (ContentDto) (current_webview.getTag());
					Log.i("ContnetTypeData.CONTENT_NEXT",
							current_contentDto.getId());
					id = current_contentDto.getId();
					current_contentTitle = current_contentDto.getTitle();

					//当前页 是否是金币任务
					if (current_contentDto.getAssignShare() == 1) {
						findViewById(R.id.jinbishow).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.jinbishow).setVisibility(View.GONE);
					}

					// Comments are loaded at most once per web view, guarded by that view's
					// R.id.isloadcomments tag.
					loadComments(current_webview, current_contentDto);
					// The font size is reapplied only when the view's default differs from the
					// selected one, for example when size changed while the view was off screen.
					if (sizes[size] != current_webview.getSettings()
							.getDefaultFontSize()) {
						setBrowserSize(size);
					}
					if (mDBService
							.hasSelectCollection(current_contentDto.getId())) {
						menu2.setImageResource(R.drawable.menu_save_favorite);
					} else {
						menu2.setImageResource(R.drawable.content_menu_save_selector);

					}
					if (dataList != null && dataList.size() > 0) {
						boolean found = false;
						for (int i = 0; i < dataList.size(); i++) {
							// The row id is an int and the article id is a String, so the article
							// id is parsed. A non-numeric id throws, and the outer catch ends the
							// handler.
							if (((TitleListDto) dataList.get(i)).getId() == Integer
									.parseInt(current_contentDto.getId())) {
								found = true;
								((TitleListDto) dataList.get(i)).setIsread("1");
								// Stored 1-based: a match at index 4 gives listRowPos 5.
								listRowPos = i + 1;
								break;
							}
						}
						// 如果当前dataList中没有找到该内容则调用接口，加入到dataList中
						if (found == false) {
							new AsyncTask<Void, Void, Void>() {
								protected Void doInBackground(Void... params) {
									try {
										List trailertoplist = CarsStreetService.getActivitysList(
												sectionid,
												street_type,
												String.valueOf(((TitleListDto) dataList
														.get(dataList.size() - 1))
														.getId()));
										if (null != dataList && null != trailertoplist && trailertoplist.size()>0)
											dataList.addAll(trailertoplist);
									} catch (Exception e) {
										
									}
									
									return null;
								}

								protected void onPostExecute(Void result) {

								};
							}.execute((Void) null);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	// 加载下一篇内容
	public void callNext(String nextId) {
		// "-1" marks a missing neighbour in the template ids, so nothing is loaded.
		if (null != nextId && !nextId.equals("-1")) {
			// Duplicate guard: this walk over the existing pages keeps the same article from being
			// appended twice.
			for (int i = 0; i < mListViews.size(); i++) {
				CustomWebView content = (CustomWebView) mListViews.get(i);
				ContentDto temp_dto = (ContentDto) content.getTag();
				if (null != temp_dto && temp_dto.getId().equals(nextId)) {
					Log.i("callnext_2", nextId);
					return;
				}
			}

			ContnetTypeData data = new ContnetTypeData();
			data.setId(nextId);
			data.setSectionId(sectionid);
			// Type 1 sends a database miss to loadContentHandler.
			data.setContentType(1);
			Message msg = new Message();
			msg.obj = data;
			setContent.sendMessage(msg);

		} else {
			Log.i("callnext", nextId);
		}
	}

	// 加载上一篇内容
	public void callPre(String PreId) {
		if (null != PreId && !PreId.equals("-1")) {
			for (int i = 0; i < mListViews.size(); i++) {
				CustomWebView content = (CustomWebView) mListViews.get(i);
				ContentDto temp_dto = (ContentDto) content.getTag();
				if (temp_dto.getId().equals(PreId)) {
					return;
				}
			}
			ContnetTypeData data = new ContnetTypeData();
			data.setId(PreId);
			data.setSectionId(sectionid);
			data.setContentType(2);
			Message msg = new Message();
			msg.obj = data;
			setContent.sendMessage(msg);
		}
	}
	
	public void closejinbishow(View view) {
		findViewById(R.id.jinbishow).setVisibility(View.GONE);
	}
	
	/**
	 * Opens the share chooser. The item index selects the switch case below: 0 and 1 post text
	 * immediately, and 2 and 3 share a picture card in the background.
	 */
	public void onMyChannelClick(View view) {
		final String items[] = { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "推荐给微信好友" };

		// Share link built from the current article's channel type and id. Its length limits how
		// much body text fits in the share message.
		final String webpageUrl = "http://share.news.portal.example/android_3.1.php?cid="
				+ current_contentDto.getChanneltype() + "&aid="
				+ current_contentDto.getId() + "&usertype=sina";
		int size = webpageUrl.length();
		int size_content = 0;
		// Keeps the text plus URL near 130 characters. For example, with an 80-character URL the
		// plain-text body is cut to 50 characters; a body shorter than the limit is used whole.
		if (StringUtil.html2Text(current_contentDto.getContent()).length() > (130 - size)) {
			size_content = (130 - size);
		} else {
			size_content = StringUtil.html2Text(current_contentDto.getContent())
					.length();
		}

		// This variant appends the article's link content instead of the share URL.
		final String shareDataTenc = current_contentDto.getTitle()
				+ " "
				+ StringUtil.html2Text(current_contentDto.getContent()).substring(
						0, size_content) + "...  "
				+ current_contentDto.getLinkcontent();
		final String shareData = current_contentDto.getTitle()
				+ " "
				+ StringUtil.html2Text(current_contentDto.getContent()).substring(
						0, size_content) + "...  ";
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:
					dialog.cancel();
					DataAnalysis
							.onEvent(CarsActivitysContentActivity.this,
									"35shareToSinaWeibo");
					shareToSinaWeiBo(shareData + webpageUrl, null);
					dialog.cancel();
					break;
				case 1:
					dialog.cancel();
					DataAnalysis.onEvent(CarsActivitysContentActivity.this,
							"35shareToTencentWeibo");
					HYHYShare.createShareTencentWBFactory().share(
							CarsActivitysContentActivity.this, shareDataTenc,
							null);
					break;
				case 2:
					dialog.cancel();
					DataAnalysis.onEvent(CarsActivitysContentActivity.this,
							"35shareToWeixinFriend");
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					// shareweixinfriends may download the share image, so it runs off the UI
					// thread while the progress dialog is shown. onPostExecute closes the dialog.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... arg0) {
							shareweixinfriends();
							return null;
						}

						protected void onPostExecute(Void result) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						};
					}.execute((Void) null);
					
					break;
				case 3:
					dialog.cancel();
					DataAnalysis.onEvent(CarsActivitysContentActivity.this,
							"35shareToWeixinFriend");
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							shareweixin();
							return null;
						}

						protected void onPostExecute(Void result) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						};
					}.execute((Void) null);
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("分享").setItems(items, onselect)
				.create().show();
	}

	/**
	 * 初始化底部工具菜单。
	 */
	private void initMenu() {
		CustomWebView.activity_flag = -1;
		window = getWindow();
		titleBar = (RelativeLayout) findViewById(R.id.freelook_title);
		menu = (RelativeLayout) findViewById(R.id.content_menu);
		menu1 = (ImageButton) findViewById(R.id.menu1);
		menu2 = (ImageButton) findViewById(R.id.menu2);
		String typeId = current_contentDto.getId();
		if (mDBService.hasSelectCollection(typeId)) {
			menu2.setImageResource(R.drawable.menu_save_favorite);
		}

	}

	/**
	 * 评论 收藏。
	 * 
	 * @param view
	 */
	public void OnClickMenu(View view) {
		// Compares against the two buttons looked up in initMenu, so clicks before initMenu has
		// run match neither button.
		if (view == menu1) {
			comments();
		} else if (view == menu2) {
			collection();
		}
	}

	// 查看评论
	private void comments() {
		// An empty or missing user name means nobody is signed in. In that case login is started,
		// and onActivityResult reopens the comment dialog on success.
		if (UserManager.sharedUserManager(getApplicationContext())
				.getUserName() == null
				|| UserManager.sharedUserManager(getApplicationContext())
						.getUserName().equals("")) {
			userLogin("评论");
		} else {
			forwardData();
		}
	}

	/**
	 * 加载评论。
	 * 
	 * @param webView
	 * @param contentDto
	 */
	public void loadComments(final CustomWebView webView,
			final ContentDto contentDto) {
		// The tag becomes "1" only after loadCommentsData returns on the worker thread.
		if ("1" != (String) webView.getTag(R.id.isloadcomments)) {
			new Thread() {
				@Override
				public void run() {
					if (firstComments_flag) {
						firstComments_flag = false;
					}
					loadCommentsData(webView, contentDto);
					webView.setTag(R.id.isloadcomments, "1");
				}
			}.start();
		}
	}

	/**
	 * 加载评论数据。
	 * 
	 * @param webView
	 * @param contentDto
	 */
	private void loadCommentsData(CustomWebView webView, ContentDto contentDto) {
		// Runs on a worker thread and calls into the page only through loadJs. It fetches the
		// first page of comments and passes each one to the page's addraw function.
		try {
			String js = null;
			// Asks the page script to show its waiting state before the request.
			loadJs(webView, "javascript:wait()");
			Map dataMap = new HashMap();
			dataMap.put("action", "getcomment");
			dataMap.put("articleid", contentDto.getId());
			List<CommentDataDto> list = DataService.getCommentMsgList(dataMap);
			// With no comments, the page's addtitle() is called instead of adding rows.
			if (null == list || list.size() == 0) {
				js = "javascript:addtitle()";
				loadJs(webView, js);
			} else {
				String uid = null;
				String name = null;
				String img = null;
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					CommentDataDto dto = (CommentDataDto) iterator.next();
					name = dto.getUserName();
					uid = dto.getUserId();
					// Avatars come from the bundled asset when pictures are hidden, or otherwise
					// from the URL that HttpQuery.getUserHead builds from the user id.
					if (hiddenPic) {
						img = "file:///android_asset/noavatarl.gif";
					} else {
						img = HttpQuery.getUserHead(uid);
					}
					String date = PrettyDateFormat.getTimeGap(dto.getDateTime(),
							new Date());
					String content = dto.getContent();
					// 评论内容
					js = "javascript:addraw('" + escapeJs(uid) + "','" + escapeJs(name) + "','"
							+ img + "','" + date + "','" + escapeJs(content)
							+ "','" + escapeJs(dto.getReplyuid()) + "','"
							+ escapeJs(dto.getReplyuname()) + "','" + escapeJs(dto.getReplymsg())
							+ "')";
					// Saves the id per web view, so more() can continue from this article's last
					// comment even after other pages have loaded.
					lastCommentId = dto.getCommentId();
					webView.setTag(R.id.lastcommentid, lastCommentId);
					loadJs(webView, js);

					// This check runs after every row, so the last call decides: 7 comments hide
					// the "more" control, and 10 or more show it.
					if (list.size() < 10) {
						js = "javascript:hiddenmore()";
						loadJs(webView, js);
					} else {
						js = "javascript:showmore()";
						loadJs(webView, js);
					}
				}
			}
			loadingEnd = true;
		} catch (Throwable e) {
		}

	}

	/**
	 * 在主线程上执行页面脚本（评论在后台线程加载）。
	 */
	private void loadJs(final WebView webView, final String js) {
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	/**
	 * 转义后可放入单引号 JavaScript 字符串中。
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 收藏。
	 */
	private void collection() {
		final String typeId = current_contentDto.getId();
		if (!mDBService.hasSelectCollection(typeId)) {

			// The title row gives the description, date and picture. Blank picture values are
			// skipped, so the collection has no image.
			TitleListDto dto = mDBService
					.selectOneTitleById(current_contentDto.getId());
			if (dto != null) {
				Collection collection = new Collection();
				collection.setTitle(current_contentDto.getTitle());
				if (dto.getDescription() != null) {
					collection.setContent(dto.getDescription());
				}
				collection.setDate(dto.getDateTime());
				if (dto.getPic() != null && dto.getPic().trim().length() != 0) {
					collection.setImg(dto.getPic());
				}
				collection.setType(current_contentDto.getSource());
				collection.setTypeid(current_contentDto.getId());
				collection.setChanneltype(current_contentDto.getChanneltype());
				collection.setIntenttype("0");
				collection.setContents(current_contentDto.getContent());
				collection.setLinkcontent(current_contentDto.getLinkcontent());
				mDBService.insertCollection(collection);
				menu2.setImageResource(R.drawable.menu_save_favorite);
				Toast.makeText(this, "成功添加至\"我的收藏\"", Toast.LENGTH_SHORT).show();
			} else {
				// 如果数据库没有，就去获取数据
				new AsyncTask<Void, Void, CollectionNewDto>() {

					@Override
					protected CollectionNewDto doInBackground(Void... params) {
						Map dataMap = new HashMap();
						dataMap.put("typeId", current_contentDto.getChanneltype());
						dataMap.put("articleId", current_contentDto.getId());
						dataMap.put("action", "oneArticle");
						dataMap.put("imei",
								mDBService.getConfigItem("imei"));
						dataMap.put("version",
								mDBService.getConfigItem("version"));
						dataMap.put("client",
								mDBService.getConfigItem("client"));
						return DataService.getCollectionNews(dataMap);
					}

					@Override
					protected void onPreExecute() {
						if (mProgressDialog != null
								&& !mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
					}

					@Override
					protected void onPostExecute(
							CollectionNewDto collectionNewDto) {
						if (null != collectionNewDto) {
							Collection collection = new Collection();
							collection
									.setTitle(current_contentDto.getTitle());
							collection.setContent(collectionNewDto.getDescription());
							collection.setDate(current_contentDto.getTime());
							collection.setImg(collectionNewDto.getUrl());
							collection.setType("掌上烟台");
							collection.setTypeid(current_contentDto.getId());
							collection.setChanneltype(current_contentDto.getChanneltype());
							collection.setIntenttype("0");
							collection.setOldsectionid(current_contentDto
									.getOldTypeid());
							collection.setContents(current_contentDto.getContent());
							collection.setLinkcontent(current_contentDto
									.getLinkcontent());
							mDBService.insertCollection(collection);
							menu2.setImageResource(R.drawable.menu_save_favorite);
							// mHandler only dismisses the progress dialog; it is dismissed again
							// just below in either outcome.
							mHandler.sendEmptyMessage(REFRESH_DATA);
							Toast.makeText(CarsActivitysContentActivity.this,
									"成功添加至\"我的收藏\"", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CarsActivitysContentActivity.this,
									"收藏失败", Toast.LENGTH_SHORT).show();
						}
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				}.execute();
			}
		} else {
			mDBService.removeCollection(typeId);
			menu2.setImageResource(R.drawable.content_menu_save_selector);
			Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 页面字体大小控制。
	 */
	private void FontSize() {
		if (current_webview != null) {
			if (size > 1) {
				size = 0;
			} else {
				size++;
			}
			setBrowserSize(size);
		}

	}

	/**
	 * @param content
	 *            设置页面字体大小。
	 * @param size
	 */
	private void setSize(CustomWebView content, int size) {
		switch (size) {
		case 0:
			content.getSettings().setDefaultFontSize(18);
			break;
		case 1:
			content.getSettings().setDefaultFontSize(19);
			break;
		case 2:
			content.getSettings().setDefaultFontSize(20);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置字体大小。
	 * 
	 * @param size
	 */
	private void setBrowserSize(int size) {
		BrowserSettings.getInstance().addObserver(
				current_webview.getSettings());
		switch (size) {
		case 0:
			BrowserSettings.fontSize = 18;
			break;
		case 1:
			BrowserSettings.fontSize = 19;
			break;
		case 2:
			BrowserSettings.fontSize = 20;
			break;
		default:
			break;
		}
		BrowserSettings.getInstance().update();
	}

	/**
	 * 点击切换是否全屏。
	 */
	private void full() {
		int flags = window.getAttributes().flags;
		if (flags == 66816 || flags == 134284544) {
			cancelFullScreen();
			menu.setVisibility(View.VISIBLE);
		} else {
			menu.setVisibility(View.GONE);
			setFullScreen();
		}
	}

	/**
	 * 全屏开启。
	 */
	public static void setFullScreen() {
		titleBar.setVisibility(View.GONE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 全屏关闭。
	 */
	public static void cancelFullScreen() {
		titleBar.setVisibility(View.VISIBLE);
		window.setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@JavascriptInterface
	public void reContent(final String uid, final String reform, final String replymsg) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// 脚本桥在自己的线程上调用，转到主线程再执行
			runOnUiThread(new Runnable() {
				public void run() {
					reContent(uid, reform, replymsg);
				}
			});
			return;
		}
		if (UserManager.sharedUserManager(getApplicationContext())
				.getUserName() == null
				|| UserManager.sharedUserManager(getApplicationContext())
						.getUserName().equals("")) {
			userLogin("评论");
		} else {
			reForwardData(uid, reform, replymsg);
		}
	}

	/**
	 * Checks the sign-in again and returns silently when nobody is signed in.
	 */
	public void reForwardData(String reuid, String reform, String replymsg) {

		if (UserManager.sharedUserManager(getApplicationContext())
				.getUserName() == null
				|| UserManager.sharedUserManager(getApplicationContext())
						.getUserName().equals("")) {
			return;
		} else {
			userreSendData(reuid, reform, replymsg);
		}
	}

	/**
	 * Opens a text dialog for a reply to the comment by reuid. The reply names the target user and
	 * quotes the original message, and on confirm both maps are filled and posted.
	 */
	public void userreSendData(final String reuid, final String reform,
			final String replymsg) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.sendtextdialog,
				null);
		final EditText content = (EditText) textEntryView
				.findViewById(R.id.content);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (content.getText().toString().trim().equals("")) {
							Toast.makeText(getApplicationContext(), "请填写内容",
									Toast.LENGTH_SHORT).show();
						} else {
							// Request map posted to sendCommentHandler, with the same fields as a
							// new comment plus the three reply fields.
							current_comment = new HashMap();
							current_comment.put("action", "sendcomment");
							current_comment.put("content", content.getText()
									.toString());
							current_comment.put("username", UserManager
									.sharedUserManager(
											getApplicationContext())
									.getUserName());
							current_comment.put("userid", UserManager
									.sharedUserManager(
											getApplicationContext()).getUid());
							current_comment.put("typeid",
									current_contentDto.getChanneltype());
							current_comment.put("articleid",
									current_contentDto.getId());
							current_comment.put("replyuid", reuid);
							current_comment.put("replyuname", reform);
							current_comment.put("replymsg", replymsg);
							// Local copy of the comment that sendCommentHandler draws into the
							// page once the server accepts it. Each send overwrites it.
							tempDataDto = new CommentDataDto();
							tempDataDto.setUserId(UserManager
									.sharedUserManager(
											getApplicationContext()).getUid());
							tempDataDto.setUserName(UserManager
									.sharedUserManager(
											getApplicationContext())
									.getUserName());
							tempDataDto.setContent(content.getText().toString());
							tempDataDto.setReplyuid(reuid);
							tempDataDto.setReplyuname(reform);
							tempDataDto.setReplymsg(replymsg);
							sendCommentHandler.obtainMessage(0,
									current_comment).sendToTarget();
							dialog.cancel();
						}
					}

				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Sets the private mShowing field declared on the dialog's superclass to true
					// by reflection before dismissing. A missing field or access failure is
					// ignored.
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
				}
				dialog.dismiss();

			}
		});
		builder.show();
	}

	/**
	 * "评论" starts login for a result with request code 0, which onActivityResult answers. "查看评论"
	 * starts login without expecting a result. Any other value does nothing.
	 */
	public void userLogin(String where) {
		if (where.equals("评论")) {
			Intent intent_moreTitle = new Intent(this, LoginActivity.class);
			intent_moreTitle.putExtra("type", "CarsActivitysContentActivity");
			startActivityForResult(intent_moreTitle, 0);
		} else if (where.equals("查看评论")) {
			Intent intent_moreTitle = new Intent(this, LoginActivity.class);
			intent_moreTitle.putExtra("title", current_contentTitle);
			intent_moreTitle.putExtra("type", "CommentDataListActivity");
			startActivity(intent_moreTitle);
		}

	}

	public void forwardData() {

		if (UserManager.sharedUserManager(getApplicationContext())
				.getUserName() == null
				|| UserManager.sharedUserManager(getApplicationContext())
						.getUserName().equals("")) {
			return;
		} else {

			usersendData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			usersendData();
		}
	}

	/**
	 * Opens the dialog for a top-level comment on the current article. Empty text shows a toast,
	 * and the dialog closes only after a non-empty comment with valid ids has been queued.
	 */
	public void usersendData() {
		Log.i("current_contentDto.getId", current_contentDto.getId());
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.sendtextdialog,
				null);
		final EditText content = (EditText) textEntryView
				.findViewById(R.id.content);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (content.getText().toString().trim().equals("")) {
							Toast.makeText(getApplicationContext(), "请填写内容",
									Toast.LENGTH_SHORT).show();
						} else {
							String typeid = current_contentDto.getChanneltype();
							String articleid = current_contentDto.getId();
							// A comment needs both the channel type and the article id. If either
							// is null or blank, only a toast is shown, and the dialog stays open.
							if (typeid == null || articleid == null
									|| typeid.trim().equals("")
									|| articleid.trim().equals("")) {
								Toast.makeText(getApplicationContext(), "fa",
										Toast.LENGTH_SHORT).show();
							} else {
								current_comment = new HashMap();
								current_comment.put("action", "sendcomment");
								current_comment.put("content", content.getText()
										.toString());
								current_comment.put("username", UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUserName());
								current_comment.put("userid", UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUid());
								current_comment.put("typeid", typeid);
								current_comment.put("articleid", articleid);
								tempDataDto = new CommentDataDto();
								tempDataDto.setUserId(UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUid());
								tempDataDto.setUserName(UserManager
										.sharedUserManager(
												getApplicationContext())
										.getUserName());
								tempDataDto.setContent(content.getText().toString());
								// Empty reply fields keep the page's addComment arguments the same
								// shape as a reply.
								tempDataDto.setReplyuid("");
								tempDataDto.setReplyuname("");
								tempDataDto.setReplymsg("");
								sendCommentHandler.obtainMessage(0,
										current_comment).sendToTarget();
								dialog.cancel();
							}

						}
					}

				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
				}
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		firstComments_flag = true;
		mDBService.modifyConfigItem("fontsize", String.valueOf(size));
	}

	/**
	 * 图片预览。
	 * 
	 * @param imgSrcs
	 * @param imgSrc
	 */
	@JavascriptInterface
	public void setImgSrc(final String imgSrc, final String[] imgSrcs) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					setImgSrc(imgSrc, imgSrcs);
				}
			});
			return;
		}
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new Thread() {
			public void run() {
				// The viewer starts at the tapped image's index, found by getImgId, and receives
				// the whole array and the article title.
				int id = getImgId(imgSrc, imgSrcs);
				String title = current_contentDto.getTitle();
				Intent intent = new Intent(CarsActivitysContentActivity.this,
						ImageViewShow.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", id);// 一开始显示第id张图片
				bundle.putStringArray("imgSrc", imgSrcs);// 获取图片数组
				bundle.putString("title", title);// 获取本页图片的名称
				intent.putExtras(bundle);
				CarsActivitysContentActivity.this.startActivity(intent);

			}
		}.start();

	}

	/**
	 * Returns the index of the first entry matching imgSrcs, ignoring case, or 0 if none matches.
	 * For example, "B" in [a, b, c] gives 1.
	 */
	public int getImgId(String imgSrcs, String[] list) {
		int id = 0;
		for (int i = 0; i < list.length; i++) {
			// 获取当前点击的图片在其位置
			if (imgSrcs.equalsIgnoreCase(list[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * "0" means no image, which is stored as null. A null argument throws.
	 */
	public void getImg(String img) {

		if (!img.equalsIgnoreCase("0"))
			current_imgSrc = img;
		else
			current_imgSrc = null;
	}

	public void getContent(String content) {
		current_content = content;
	}

	@JavascriptInterface
	public void link() {
		try {
			if (!current_contentDto.getLinkcontent().equals("")) {
				Uri uri = Uri.parse(current_contentDto.getLinkcontent());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} catch (Exception e) {
			Toast.makeText(this, "亲 机器貌似木有浏览器~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 金币兑换
	 */
	@JavascriptInterface
	public void webpriceexchange() {
		Intent localIntent = new Intent(this, PriceExchangeActivity.class);
		localIntent.putExtra("pchange_title",current_contentDto.getTitle());
		localIntent.putExtra("pchange_prize",getIntent().getStringExtra("prize"));
		localIntent.putExtra("pchange_articleid",id);
		startActivity(localIntent);
	}

	/**
	 * 分享到微信。
	 */
	@JavascriptInterface
	public void webshareweixin() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					webshareweixin();
				}
			});
			return;
		}
		DataAnalysis.onEvent(this, "33shareweixin");
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				shareweixin();
				return null;
			}

			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			};
		}.execute((Void) null);
	}

	/**
	 * Builds the card from a fixed description, the share URL and a bitmap. The bitmap is the
	 * downloaded share image, or the bundled icon when there is no URL or the download gives null.
	 */
	public void shareweixin() {
		String desc = "这篇文章不错，分享给你看看，点击查看";
		String webpageUrl = "http://share.news.portal.example/android_3.1.php?cid="
				+ current_contentDto.getChanneltype() + "&aid="
				+ current_contentDto.getId() + "&location=weixin";
		Bitmap bitmap = null;
		Resources res = getResources();
		if (null != current_contentDto.getShareImageUrl()
				&& !current_contentDto.getShareImageUrl().equals("")) {
			Drawable drawable = ImageUtil
					.getDrawableFromUrl(current_contentDto.getShareImageUrl());
			BitmapDrawable bd = (BitmapDrawable) drawable;
			if (null != bd) {
				bitmap = bd.getBitmap();
			}else {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
		} else {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		}
		shareToWeixin(this, desc, webpageUrl,current_contentDto.getTitle(), bitmap);
	}
	
	@JavascriptInterface
	public void websharesinaweibo() {
		final String webpageUrl = "http://www.portal.example/share?cid="
				+ current_contentDto.getChanneltype() + "&aid="
				+ current_contentDto.getId() + "&usertype=sina";
		int size = webpageUrl.length();
		int size_content = 0;

		if (StringUtil.html2Text(current_contentDto.getContent()).length() > (130 - size)) {
			size_content = (130 - size);
		} else {
			size_content = StringUtil.html2Text(current_contentDto.getContent())
					.length();
		}
		// 分享去新浪微博
		final String shareData = current_contentDto.getTitle()
				+ " "
				+ StringUtil.html2Text(current_contentDto.getContent()).substring(
						0, size_content) + "...  ";

		DataAnalysis.onEvent(this, "33sharesina");

		shareToSinaWeiBo(shareData + webpageUrl, null);
	}

	/**
	 * 分享到朋友圈。
	 * 
	 */
	@JavascriptInterface
	public void webshareweixinfriends() {
		DataAnalysis.onEvent(this, "33webshareweixinfriends");
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				shareweixinfriends();
				return null;
			}

			protected void onPostExecute(Void result) {
			};
		}.execute((Void) null);
	}

	/**
	 * Description is the plain-text body cut to its first 50 characters. Any failure while getting
	 * the image is swallowed, which leaves the bitmap null for the share call.
	 */
	public void shareweixinfriends() {
		String desc = StringUtil.html2Text(current_contentDto.getContent());
		if (desc.length() > 50)
			desc = desc.substring(0, 50);
		String webpageUrl = "http://share.news.portal.example/android_3.1.php?cid="
				+ current_contentDto.getChanneltype() + "&aid="
				+ current_contentDto.getId() + "&location=weixin";
		Bitmap bitmap = null;
		Resources res = getResources();
		try {
			if (null != current_contentDto.getShareImageUrl()
					&& !current_contentDto.getShareImageUrl().equals("")) {
				Drawable drawable = ImageUtil
						.getDrawableFromUrl(current_contentDto.getShareImageUrl());
				BitmapDrawable bd = (BitmapDrawable) drawable;
				bitmap = bd.getBitmap();
			} else {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
		} catch (Exception e) {
		}
		 shareToWeixinFriends(this, desc, webpageUrl,current_contentDto.getTitle(), bitmap);
	}

	/**
	 * Reads the transaction carried by the launch extras saved in onCreate.
	 */
	private String getTransaction() {
		GetMessageFromWX.Req localReq = new GetMessageFromWX.Req(this.bundle);
		return localReq.transaction;
	}

	@JavascriptInterface
	public void more() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					more();
				}
			});
			return;
		}
		// 接着当前这篇文章已显示的最后一条评论
		lastCommentId = (String) current_webview.getTag(R.id.lastcommentid);
		if (lastCommentId != null) {
			new AsyncTask<Void, Void, List<CommentDataDto>>() {

				protected void onPreExecute() {
					current_webview.loadUrl("javascript:wait()");
				};

				@Override
				protected List<CommentDataDto> doInBackground(Void... arg0) {
					Map dataMap = new HashMap();
					dataMap.put("action", "getcomment");
					dataMap.put("articleid", current_contentDto.getId());
					dataMap.put("lastCommentId", lastCommentId);
					return DataService.getCommentMsgList(dataMap);
				}

				protected void onPostExecute(List<CommentDataDto> result) {
					String js = null;
					String uid = null;
					String name = null;
					String img = null;
					// An empty page hides the "more" control and tells the user that no further
					// comments exist.
					if (null == result || result.size() == 0) {
						js = "javascript:hiddenmore()";
						current_webview.loadUrl(js);
						Toast.makeText(CarsActivitysContentActivity.this,
								"没有更多评论了!", Toast.LENGTH_SHORT).show();
					} else {
						for (Iterator iterator = result.iterator(); iterator
								.hasNext();) {
							CommentDataDto dto = (CommentDataDto) iterator
									.next();
							lastCommentId = dto.getCommentId();
							current_webview.setTag(R.id.lastcommentid, lastCommentId);
							name = dto.getUserName();
							uid = dto.getUserId();
							if (hiddenPic) {
								img = "file:///android_asset/noavatarl.gif";
							} else {
								img = HttpQuery.getUserHead(uid);
							}
							String date = PrettyDateFormat.getTimeGap(
									dto.getDateTime(), new Date());
							String content = dto.getContent();
							// 评论内容
							js = "javascript:addraw('" + escapeJs(uid) + "','" + escapeJs(name)
									+ "','" + img + "','" + date + "','"
									+ escapeJs(content) + "','" + escapeJs(dto.getReplyuid())
									+ "','" + escapeJs(dto.getReplyuname()) + "','"
									+ escapeJs(dto.getReplymsg()) + "')";
							current_webview.loadUrl(js);
							// Same rule as the first load: a page of fewer than 10 hides "more",
							// and 10 keeps it visible.
							if (result.size() < 10) {
								js = "javascript:hiddenmore()";
								current_webview.loadUrl(js);
							} else {
								js = "javascript:showmore()";
								current_webview.loadUrl(js);
							}
						}
					}

				};
			}.execute();
		} else {
			Toast.makeText(CarsActivitysContentActivity.this, "没有更多评论了!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unique tag from the current time: "img" gives "img" plus the milliseconds, and null gives
	 * only the milliseconds.
	 */
	private String buildTransaction(String type) {
		if (type == null)
			return String.valueOf(System.currentTimeMillis());
		return type + System.currentTimeMillis();
	}

	@Override
	protected boolean isHiddenBackBtn() {
		return false;
	}

	@Override
	protected void completeWeixinSuccess(boolean isok, int CODE) {
		// 如果是双倍积分 的时候增加 双倍积分
		SendCreditsManager.SendTypeDto sendTypeDto = null;
		if (current_contentDto.getAssignShare() == 1) {
			sendTypeDto = new SendCreditsManager.SendTypeDoubleDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					current_contentDto.getId(),
					current_contentDto.getTitle(),
					current_contentDto.getShareWeiXinFriends());
		} else {
			sendTypeDto = new SendCreditsManager.SendTypeDefaultDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		}
		SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService,
				sendTypeDto);
	}

	@Override
	protected void completeWeixinFriendsSuccess(boolean isok, int CODE) {
		SendCreditsManager.SendTypeDto sendTypeDto = null;
		// 如果是双倍积分 的时候增加 双倍积分
		if (current_contentDto.getAssignShare() == 1) {
			sendTypeDto = new SendCreditsManager.SendTypeDoubleDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					current_contentDto.getId(),
					current_contentDto.getTitle(),
					current_contentDto.getShareWeiXinFriendCircle());
		} else {
			sendTypeDto = new SendCreditsManager.SendTypeDefaultDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		}
		SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService,
				sendTypeDto);

	}

	@Override
	protected void completeSinaWeiBoSuccess(boolean isok, int CODE) {
		// 不是双倍积分时增加默认积分，否则增加双倍积分
		if (current_contentDto == null
				|| current_contentDto.getAssignShare() == 0) {
			SendCreditsManager.getInstance().sendDefaultCredits(this,
					mDBService, SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		} else if (current_contentDto != null
				&& current_contentDto.getAssignShare() == 1) {
			SendCreditsManager.getInstance().sendDoubleCredits(this, mDBService,
					SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
					current_contentDto.getId(),
					current_contentDto.getTitle(),
					current_contentDto.getShareSinaWeibo());
		}

	}

	/**
	 * Central page builder. A ContnetTypeData is looked up in the database first. A ContentDto
	 * coming back from the network handlers is used directly, and typeData then stays null, so the
	 * first-article steps below are skipped.
	 */
	private final Handler setContent = new Handler() {

		public void handleMessage(Message msg) {
			ContnetTypeData typeData = null;
			ContentDto dto = null;
			if (msg.obj instanceof ContnetTypeData) {
				typeData = (ContnetTypeData) msg.obj;
				dto = mDBService.selectContext(typeData.getSectionId(),
						typeData.getId());
			} else if (msg.obj instanceof ContentDto) {
				dto = (ContentDto) msg.obj;
			}
			// On a database miss the content type picks the route: 0 leaves the activity, 1 goes
			// to loadContentHandler and 2 goes to firstLoadContentHandler.
			if (dto == null
					&& typeData.getContentType() == 0) {
				Toast.makeText(getApplicationContext(), "请求超时 网络不给力哦",
						Toast.LENGTH_SHORT).show();
				CarsActivitysContentActivity.super.onBackPressed();
			} else if (dto == null && 1 == typeData.getContentType()) {
				loadContentHandler.obtainMessage(0, typeData)
						.sendToTarget();
			} else if (dto == null && 2 == typeData.getContentType()) {
				firstLoadContentHandler.obtainMessage(0, typeData)
						.sendToTarget();
			} else if (dto != null || 3 != typeData.getContentType()) {
				// Articles saved by offline download always show pictures. Otherwise NetUtil
				// decides from the device state.
				if (dto.getFromOffdownload() == 1) {
					hiddenPic = false;
				} else {
					hiddenPic = NetUtil
							.isHiddenPic(CarsActivitysContentActivity.this);
				}

				CustomWebView webView = new CustomWebView(
						CarsActivitysContentActivity.this);
				webView.setWebChromeClient(new WebChromeClient());
				webView.setClickable(true);
				webView.setLongClickable(true);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView.setBackgroundColor(Color.parseColor("#ffffffff"));
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setAllowFileAccess(true);

				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setPluginState(
						WebSettings.PluginState.OFF);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

				setSize(webView, size);
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				// Exposes this activity's @JavascriptInterface methods to the page script as
				// javatojs.
				webView.addJavascriptInterface(
						CarsActivitysContentActivity.this, "javatojs");
				webView.getSettings().setCacheMode(
						WebSettings.LOAD_CACHE_ELSE_NETWORK);
				// Returning true consumes every long press.
				webView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						return true;
					}
				});

				// 点击web界面内容进行相对应的跳转
				webView.setWebViewClient(new BaseWebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Uri uri = null;
						Intent it = null;
						uri = Uri.parse(url);
						it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						return true;
					}
				});
				// The ContentDto tag is how callNext, callPre, onPageSelected and the adapter
				// identify each page.
				webView.setTag(dto);

				// The template's placeholders are filled by plain text replacement. Title and time
				// are HTML-encoded, while the content is inserted as HTML.
				String html = DataFormatUtil.getInstance().getFromAssets(
						CarsActivitysContentActivity.this,
						"car_article.html");
				html = html.replace("{article-title}",
						TextUtils.htmlEncode(dto.getTitle()));
				html = html.replace("{article-linksource}", "来源 ：掌上烟台");
				html = html.replace("{article-time}",
						TextUtils.htmlEncode(dto.getTime()));
				// 字体大小 日夜模式
				html = html.replace("{font-size}", "10");
				html = html.replace("{day-night}", "15");
				html = html.replace("{nextid}", dto.getNextId());
				html = html.replace("{preid}", dto.getPreId());
				html = html.replace("{id}", dto.getId());
				html = html.replace("{title}",
						TextUtils.htmlEncode(dto.getTitle()));
				html = html.replace("{maxwidth}", maxwidth + "");
				// A blank link, or one without "http", sets the template's _hiddenLink marker to
				// true.
				if (dto.getLinkcontent().trim().equals("")
						|| dto.getLinkcontent().trim().indexOf("http") == -1) {
					html = html.replace("_hiddenLink", "true");
				}
				if (hiddenpriceexchangebtn==true) {
					html = html.replace("_hiddenpriceexchange", "true");
				}

				// With pictures hidden, StringUtil.replaceImgTag rewrites the content's image tags
				// before insertion.
				if (hiddenPic) {
					html = html.replace("{article-content}",
							StringUtil.replaceImgTag(dto.getContent()));
				} else {
					html = html.replace("{article-content}",
							dto.getContent());
				}
				html = html.replace("{shouldHideShareDiv}", "1");
				// Loaded as data with an about:blank base, so relative references in the article
				// have no server to resolve against.
				webView.loadDataWithBaseURL("about:blank", html,
						"text/html", "UTF-8", null);
				mListViews.add(webView);
				awesomeAdapter.notifyDataSetChanged();
				// Only the first article makes itself current and sets up the menu here. Later
				// pages become current through onPageSelected.
				if (null != typeData
						&& typeData.getContentType() == 0) {
					current_webview = webView;
					current_contentDto = dto;
					current_contentTitle = current_contentDto.getTitle();
					initMenu();
					// ViewPager does not call onPageSelected for the first page.
					loadComments(webView, dto);

					// 双倍积分任务时显示金币提示
					if (current_contentDto.getAssignShare() == 1) {
						findViewById(R.id.jinbishow).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.jinbishow).setVisibility(View.GONE);
					}

					// Reread from the launch intent, replacing any earlier list, and the row
					// matching this article is marked read.
					dataList = (List) getIntent().getSerializableExtra(
							"dataList");
					if (null != dataList && dataList.size() > 0) {
						for (int i = 0; i < dataList.size(); i++) {
							if (((TitleListDto) dataList.get(i)).getId() == Integer
									.parseInt(current_contentDto.getId())) {
								((TitleListDto) dataList.get(i))
										.setIsread("1");
								break;
							}
						}
					}
				}
			}

		}
	};

	/**
	 * Fetches a missing next article from the network. The result is shown only if its channel
	 * type equals this screen's sectionid, and it is then cached in the database so later lookups
	 * hit.
	 */
	final Handler loadContentHandler = new Handler() {

		public void handleMessage(Message msg) {
			final ContnetTypeData task = (ContnetTypeData) msg.obj;
			// A section id of "-1" means there is nothing to fetch, so no request is made.
			if (!task.getSectionId().equals("-1")) {
				new AsyncTask<Map, Void, ContentDto>() {
					@Override
					protected ContentDto doInBackground(Map... params) {
						return CarsStreetService.getActivityContent(
								task.getSectionId(), task.getId(), street_type);
					}

					protected void onPostExecute(ContentDto result) {
						if (null != result) {
							if ((result.getChanneltype()
									.equals(sectionid))) {
								Message msg = new Message();
								msg.obj = result;
								setContent.sendMessage(msg);
								mDBService.insertContent(result);
							}
						}

					};
				}.execute();
			}

		}
	};

	/**
	 * Handles the same fetch for previous articles, with identical filtering and caching.
	 */
	final Handler firstLoadContentHandler = new Handler() {

		public void handleMessage(Message msg) {
			final ContnetTypeData task = (ContnetTypeData) msg.obj;
			if (!task.getSectionId().equals("-1")) {
				new AsyncTask<Map, Void, ContentDto>() {
					@Override
					protected ContentDto doInBackground(Map... params) {
						return CarsStreetService.getActivityContent(
								task.getSectionId(), task.getId(), street_type);
					}

					protected void onPostExecute(ContentDto result) {
						if (null != result) {
							if ((result.getChanneltype()
									.equals(sectionid))) {
								Message msg = new Message();
								msg.obj = result;
								setContent.sendMessage(msg);
								mDBService.insertContent(result);
							}
						}

					};
				}.execute();
			}

		}
	};

	/**
	 * Posts the comment map on a background task. On success, the comment from tempDataDto is
	 * added to the current page with a fixed "1分钟前" time, and comment credits are granted.
	 */
	final Handler sendCommentHandler = new Handler() {
		public void handleMessage(Message msg) {
			new AsyncTask<Map, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Map... params) {
					return DataService.sendCommentMsg(params[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						String js = null;
						String uid = UserManager.sharedUserManager(
								getApplicationContext()).getUid();
						String img = null;
						if (hiddenPic) {
							img = "file:///android_asset/noavatarl.gif";
						} else {
							img = HttpQuery.getUserHead(uid);
						}
						// The server does not send back a time, so a fixed recent label is used.
						String date = "1分钟前";
						// 评论内容
						js = "javascript:addComment('" + escapeJs(tempDataDto.getUserId())
								+ "','" + escapeJs(tempDataDto.getUserName()) + "','"
								+ img + "','" + date + "','"
								+ escapeJs(tempDataDto.getContent()) + "','"
								+ escapeJs(tempDataDto.getReplyuid()) + "','"
								+ escapeJs(tempDataDto.getReplyuname()) + "','"
								+ escapeJs(tempDataDto.getReplymsg()) + "')";
						// The comment is drawn into current_webview, which is whatever page is
						// current when the send completes.
						current_webview.loadUrl(js);
						
						SendCreditsManager.getInstance().sendDefaultCredits(
								CarsActivitysContentActivity.this, mDBService,
								SendCreditsManager.SendCreditsTo.SEND_COMMENT,
								SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
					}
				}
			}.execute((Map) msg.obj);
		}
	};
	/**
	 * Expects a LoadComment in msg.obj and starts comment loading for its web view and article
	 * from a new thread.
	 */
	private final Handler loadCommentsHandler = new Handler() {

		public void handleMessage(Message msg) {
			final LoadComment comment = (LoadComment) msg.obj;
			// 开线程加载评论
			new Thread() {
				@Override
				public void run() {
					loadComments(comment.webview, comment.contentdto);
				}
			}.start();
		}
	};

	/**
	 * Shows the network timeout toast for any message.
	 */
	private final Handler showNodataInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(CarsActivitysContentActivity.this, "请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		}

	};
	/**
	 * Shows the toast that asks the user to update the share app, for any message.
	 */
	private final Handler noWeixinInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(CarsActivitysContentActivity.this, "请升级至最新版本微信！",Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Serves mListViews as pager pages. Each page object is the view itself, which is why
	 * isViewFromObject compares identity.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(mListViews.get(position), 0);
			CustomWebView content = (CustomWebView) mListViews.get(position);
			ContentDto dto = (ContentDto) content.getTag();
			if (null != dto) {
				callNext(dto.getNextId());
			}
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			try {
				((ViewPager) collection).removeView(mListViews.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
			ViewPager viewPager = ((ViewPager) container);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * Message payload for loadCommentsHandler, pairing a web view with the article whose comments
	 * it should show.
	 */
	public class LoadComment {
		public CustomWebView webview;
		public ContentDto contentdto;
	}
}
