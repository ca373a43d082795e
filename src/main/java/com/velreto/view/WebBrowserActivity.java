/*
 * Shows a web page inside the app in a WebView, with a title bar, a bottom menu (back, forward,
 * refresh/stop, open in browser) and an optional button to subscribe to the channel given by the
 * "sectionid" extra. onCreate reads the launch extras and calls init to wire up the views, WebView
 * settings and clients. It then loads the URL by GET, by POST, or as raw HTML. Pages on the
 * starting host stay here and links to other hosts go to an external viewer. Page script can call
 * this activity through the "javatojs" and "phonejs" bridges to log in, share, send credits or
 * open an order. Login goes through LoginActivity with request code 200, and the script name it
 * returns is then run in the page.
 */
package com.velreto.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.CreditsDto;
import com.velreto.dto.UserInfoDto;
import com.velreto.dto.shop.MyOrderInfoDto;
import com.velreto.service.CreditsService;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.util.BaseWebViewClient;
import com.velreto.util.MACUtil;
import com.velreto.util.PhoneJsInterFace;
import com.velreto.view.base.BaseShareActivity;
import com.velreto.view.forum.EditMyInfoActivity;
import com.velreto.view.shop.ShopMyOrderDetailActivity;
import com.velreto.widget.CustomWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * Gets CustomWebView double taps through onDoubleClick, which switches between full screen and the
 * normal layout.
 */
@SuppressLint("JavascriptInterface")
public class WebBrowserActivity extends BaseShareActivity implements com.velreto.widget.CustomWebView.OnDoubleClickListener {
	public static final String SHOW_COLLECTION = "showCollection";
	public CustomWebView webView;
	private ProgressBar progressBar;
	private ImageView browserback;
	private ImageView browserforward;
	private ImageView browserflush;
	private ImageView browserbrowser;
	/**
	 * onProgressChanged sets this false while a page loads and true at 100%. The refresh button
	 * reloads only when it is true and otherwise stops loading.
	 */
	private boolean loadfinish = false;
	public LinearLayout layout_menu;
	private String sectionId; // 频道ID
	private String host; // 打开的页面所在的网站，只有它的页面在本页加载
	private String _publicName;
	private String _imagePic;
	private String _type;// webbrowser 类型
	private String _hiddenmask;
	private String _hiddenmenu;

	private String _hiddenadd;

	public Window window;

	public FrameLayout titleBar;
	/**
	 * True when the activity was started with hiddenmenu "true". The menu then stays gone and
	 * double taps change nothing.
	 */
	public boolean hiddenmenu = false;// 是否隐藏底部菜单

	/**
	 * Created when the activity is instantiated, so it runs on the main thread and can show toasts
	 * for results that sendCredits' background task posts.
	 */
	Handler sendCreditsHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			CreditsDto dto = (CreditsDto) msg.obj;
			// Success needs both errorid 1 and isUpdatecredit; anything else gets the plain toast.
			// Each amount is parsed as an int, so a non-numeric value throws
			// NumberFormatException. A zero amount is left out of the message: extcredits2 "5"
			// with extcredits4 "0" appends only the "+5" part.
			if (dto.getErrorid() == 1 && dto.isUpdatecredit()) {
				String infoDesc = dto.getRulename() + "成功";
				if (Integer.parseInt(dto.getExtcredits2()) != 0) {
					infoDesc += "  金币增加   +" + dto.getExtcredits2();
				}
				if (Integer.parseInt(dto.getExtcredits4()) != 0) {
					infoDesc += "  成长增加   +" + dto.getExtcredits4();
				}
				final View toastRoot = getLayoutInflater().inflate(R.layout.credit_toast, null);
				final Toast toast = new Toast(getApplicationContext());
				// 设置toast应用的布局
				toast.setView(toastRoot);
				TextView tv = (TextView) toastRoot.findViewById(R.id.TextViewInfo);
				tv.setText(infoDesc);
				// 设置toast显示的位置以及偏移量
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				// 显示toast
				toast.show();
			} else {
				Toast.makeText(getApplicationContext(), "授权微博成功", Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Target of the menu buttons. It picks the action by the clicked view's id.
	 */
	public void OnClickMenu(View view) {
		switch (view.getId()) {
			case R.id.browserback:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					Toast.makeText(getApplicationContext(), "亲，无法继续后退了", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.browserforward:
				if (webView.canGoForward()) {
					webView.goForward();
				} else {
					Toast.makeText(getApplicationContext(), "亲，无法继续前进了", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.browserflush:
				// One button does two jobs. After the page has finished it reloads. During a load
				// it stops loading and puts back the refresh icon itself.
				if (loadfinish) {
					webView.reload();
				} else {
					browserflush.setImageResource(R.drawable.browser_flush);
					webView.stopLoading();
				}

				break;
			case R.id.browserbrowser:
				// Hands the current page address to any app that handles ACTION_VIEW. A null or
				// empty address does nothing.
				String url = webView.getUrl();

				if (url != null && !url.equals("")) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webbrowser);
		// A missing or empty channel id becomes "0", which below means no subscribe button.
		sectionId = getIntent().getStringExtra("sectionid");
		if (sectionId == null || sectionId.equals("")) {
			sectionId = "0";
		}
		_publicName = getIntent().getStringExtra("publicName");
		_imagePic = getIntent().getStringExtra("imagePic");
		_type = getIntent().getStringExtra("type");
		_hiddenmask = getIntent().getStringExtra("hiddenmask");
		_hiddenmenu = getIntent().getStringExtra("hiddenmenu");

		// init reads _publicName for the title and creates webView and layout_menu. It must
		// therefore run after the extras above are read and before the code below uses those
		// views.
		init();
		String hiddenadd = getIntent().getStringExtra("hiddenadd");
		boolean isHiddenAdd = false;
		// Matches "true" in any letter case. A null extra counts as false.
		if (hiddenadd != null && hiddenadd.toLowerCase().equals("true")) {
			isHiddenAdd = true;
		}
		// The subscribe button appears only for a channel other than "0", only when hiddenadd does
		// not suppress it, and only when mDBService has no map item for this id yet.
		if (!sectionId.equals("0") && !isHiddenAdd) {
			boolean hasItem = mDBService.hasMapItem(sectionId);
			if (!hasItem) {
				Button btn_add = (Button) findViewById(R.id.add);
				btn_add.setVisibility(View.VISIBLE);
			}
		}
		if (_hiddenmenu != null && _hiddenmenu.equals("true")) {
			hiddenmenu = true;
			layout_menu.setVisibility(View.GONE);

			// With no menu, the WebView's bottom margin is set to zero so the page fills the freed
			// space.
			LayoutParams param = (LayoutParams) webView
					.getLayoutParams();
			param.bottomMargin = 0;
			webView.setLayoutParams(param);
		}

		String url = getIntent().getStringExtra("URL");
		String URL_TYPE = getIntent().getStringExtra("URL_TYPE");
		String REQUEST_DATA = getIntent().getStringExtra("REQUEST_DATA");
		// host comes from the starting URL and decides which site stays in this activity. With no
		// URL it is null.
		host = url == null ? null : Uri.parse(url).getHost();

		// URL_TYPE picks the load. "POST" posts REQUEST_DATA (null becomes an empty body) to url.
		// "loadData" shows REQUEST_DATA as HTML with no base URL. Any other value, including null,
		// loads url with GET.
		if ("POST".equals(URL_TYPE)) {
			webView.postUrl(url, EncodingUtils.getBytes(((REQUEST_DATA == null) ? "" : REQUEST_DATA), "BASE64"));
		} else if ("loadData".equals(URL_TYPE)) {
			webView.loadDataWithBaseURL(null, REQUEST_DATA, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(url);
		}

		webView.setOnDoubleClickListener(this);

	}

	/**
	 * Back walks the page history first and leaves the activity only when there is nothing left to
	 * go back to.
	 */
	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Title bar back button. It leaves at once and skips the page history that onBackPressed would
	 * walk.
	 */
	public void onclickBack(View target) {
		super.onBackPressed();
	}

	/**
	 * Binds all views and configures the WebView once. onCreate relies on the fields set here.
	 */
	public void init() {
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		if (_publicName != null) {
			titleView.setText(_publicName);
		}

		window = getWindow();
		titleBar = (FrameLayout) findViewById(R.id.freelook_title);
		layout_menu = (LinearLayout) findViewById(R.id.layout_menu);
		browserback = (ImageView) findViewById(R.id.browserback);
		browserforward = (ImageView) findViewById(R.id.browserforward);
		browserflush = (ImageView) findViewById(R.id.browserflush);
		browserbrowser = (ImageView) findViewById(R.id.browserbrowser);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView = (CustomWebView) findViewById(R.id.tvItemContent);
		// Sets a static flag shared by all CustomWebView instances to 3 before this screen uses
		// the view.
		CustomWebView.activity_flag = 3;
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 滚动条风格

		 
		// Exposes this activity to page script as "javatojs". Its @JavascriptInterface methods
		// (register, sendCredits, showOrder, userLogin and the two share methods) become callable
		// from JavaScript.
		webView.addJavascriptInterface(this, "javatojs");
		// The "phonejs" bridge extends PhoneJsInterFace with login, MAC address and share calls.
		// Each of them forwards to this activity, so both bridges share one implementation.
		webView.addJavascriptInterface(new PhoneJsInterFace(mDBService, getApplicationContext()) {
			@JavascriptInterface
			public void login(final String jsmethod) {
				WebBrowserActivity.this.userLogin(jsmethod);// phonejs 接口使用 login，javatojs 接口使用 userLogin
			}

			@JavascriptInterface
			public String getMacAddress() {
				return MACUtil.getLocalMacAddress(WebBrowserActivity.this);
			}

			@JavascriptInterface
			public void shareweixin(String url, String picurl, String title, String context) {
				WebBrowserActivity.this.shareweixin(url, picurl, title, context);
			}

			@JavascriptInterface
			public void shareweixinfriends(String url, String picurl, String title, String context) {
				WebBrowserActivity.this.shareweixinfriends(url, picurl, title, context);
			}
		}, "phonejs");
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccess(true);
		// 支持JavaScript脚本的开关
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置是否支持插件
		webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// 启动H5 storage缓存机制 设置是否启动保存数据的功能
		webView.getSettings().setDomStorageEnabled(true);
		// 允许通过JavaScript脚本自动打开window窗口
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 启用数据库存储
		webView.getSettings().setDatabaseEnabled(true);
		// set location support
		webView.getSettings().setGeolocationEnabled(true);
		// 设置定位的数据库路径
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationDatabasePath(dir);

		// 设置是否保存数据 启动DOM storage API 功能
		webView.getSettings().setDomStorageEnabled(true);
		// Every navigation passes through here. It always returns true, so the WebView never
		// follows a link on its own; each same-host page is loaded by an explicit loadUrl call
		// below.
		webView.setWebViewClient(new BaseWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When the base client handles the URL, this method does nothing more.
				if (!super.shouldOverrideUrlLoading(view, url)) {

					if (!TextUtils.equals(Uri.parse(url).getHost(), host)) {
						// 别的网站的页面交给浏览器打开：本页的 javatojs、phonejs 接口和用户信息不给它们
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else if (url.indexOf("checklogin=true") >= 0) {

						// A same-host URL with "checklogin=true" needs a user. For a logged-in
						// user, the uid and the GBK-encoded username are appended and the page is
						// reloaded; uid "42" adds "&uid=42&username=..." to the URL.
						String uid = UserManager.sharedUserManager(WebBrowserActivity.this.getApplicationContext())
								.getUid();
						String username = UserManager.sharedUserManager(WebBrowserActivity.this.getApplicationContext())
								.getUserName();

						if (uid != null && !uid.equals("")) {
							try {
								url = url + "&uid=" + uid + "&username=" + URLEncoder.encode(username, "gbk");
								view.loadUrl(url);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							return true;
						} else {
							// With no logged-in user, the view steps back off the gated URL. If
							// the URL carries a jsmethod parameter, the login flow starts with it
							// so onActivityResult can run that method later.
							if (view.canGoBack()) {
								view.goBack();
							}

							// Takes the text after "jsmethod" up to the next "&". For
							// "...&jsmethod=done&x=1", jsurl is "jsmethod=done&x=1" and jsmethod
							// is "done". With no later "&", the rest of the URL is used.
							int jsIndex = url.indexOf("jsmethod");
							if (jsIndex >= 0) {
								try {
									String jsurl = url.substring(jsIndex);
									String jsmethod = "";
									if (jsurl.contains("&")) {
										jsmethod = jsurl.split("&")[0]
												.replace("jsmethod=", "");
									} else {
										jsmethod = jsurl.replace(
												"jsmethod=", "");
									}

									WebBrowserActivity.this.userLogin(jsmethod);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					} else {
						view.loadUrl(url);
					}
				}

				return true;
			}
		});
		// Drives the progress bar and the refresh/stop icon from load progress, and answers
		// location prompts.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Any value below 100 means loading: stop icon, visible bar, loadfinish false. At
				// 100 the bar resets to 0 and hides, and the refresh icon comes back.
				if (newProgress != 100) {
					loadfinish = false;
					browserflush.setImageResource(R.drawable.browser_stopflush);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					loadfinish = true;
					browserflush.setImageResource(R.drawable.browser_flush);
					progressBar.setVisibility(View.GONE);
					progressBar.setProgress(0);
				}

			};

			/**
			 * Android WebView实现地理位置信息功能
			 */
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants location to every origin that asks, without keeping the grant (third
				// argument false), then passes on to the default handler.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});

	}

	// 获得该频道的按钮事件
	public void onMyChannelClick(View target) {
		// The new map item gets a number one above selectMapItemNumber: if that returns 3, the
		// item gets 4. With no channel for sectionId nothing is stored, but the button is still
		// hidden.
		ChannelDataDto channelselect = mDBService.getChannelItem(sectionId);

		int number = mDBService.selectMapItemNumber() + 1;
		if (channelselect != null) {
			mDBService.insertMapItem(channelselect.getSectionId(), channelselect.getType(), channelselect.getImgPic(),
					channelselect.getName(), channelselect.getUrl(), number);
			// toast show
			Toast.makeText(getApplicationContext(), "订阅'" + channelselect.getName() + "'频道成功！", Toast.LENGTH_SHORT)
					.show();
		}
		Button btn_add = (Button) findViewById(R.id.add);
		btn_add.setVisibility(View.GONE);
	}

	/**
	 * Full screen: no bottom margin, title bar gone, FLAG_FULLSCREEN set on the window.
	 * onDoubleClick hides the menu before calling this.
	 */
	public void setFullScreen() {
		LayoutParams param = (LayoutParams) webView
				.getLayoutParams();
		param.bottomMargin = 0;
		webView.setLayoutParams(param);
		titleBar.setVisibility(View.GONE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Reverses setFullScreen: the title bar shows again and the window's FLAG_FULLSCREEN is
	 * changed. With FLAG_FULLSCREEN as the mask, only that bit changes, and it is cleared.
	 */
	public void cancelFullScreen() {
		LayoutParams param = (LayoutParams) webView
				.getLayoutParams();
		// Puts back the 50-pixel bottom margin that setFullScreen set to zero.
		param.bottomMargin = 50;
		webView.setLayoutParams(param);
		titleBar.setVisibility(View.VISIBLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@JavascriptInterface
	public void register() {
		Intent it = new Intent(this, RegisterActivity.class);
		startActivity(it);
	}

	// 设置我的头像
	public void setuserface() {

		// A null or empty uid means the user is not logged in. A toast is shown and nothing opens.
		String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
		if (uid == null || uid.equals("")) {
			Toast.makeText(this, "请您先注册 登录后,在使用设置头像功能", Toast.LENGTH_SHORT).show();
			return;
		}
		UserInfoDto dto = UserManager.sharedUserManager(this.getApplicationContext()).getLocalUserInfo();
		Intent intent = new Intent(WebBrowserActivity.this, EditMyInfoActivity.class);
		intent.putExtra("dto", dto);
		startActivity(intent);
	}

	@JavascriptInterface
	public void sendCredits() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Skips only a null uid. The request carries action "authweibo", the uid and the
				// device MAC. The resulting CreditsDto goes to sendCreditsHandler, so the toast
				// appears on the main thread.
				if (UserManager.sharedUserManager(getApplicationContext()).getUid() != null) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("action", "authweibo");
					map.put("uid", UserManager.sharedUserManager(getApplicationContext()).getUid());
					map.put("mac", MACUtil.getLocalMacAddress(getApplicationContext()));
					CreditsDto dto = CreditsService.getInstance().sendCredits(map);
					Message msg = new Message();
					msg.obj = dto;
					sendCreditsHandler.sendMessage(msg);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

		}.execute((Void) null);

	}

	@JavascriptInterface
	public void showOrder(final String orderId) {
		// The page calls this on the bridge thread; the task shows its dialog on the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new OrderDetailTask().execute(orderId);
			}
		});
	}

	/**
	 * Opens LoginActivity with request code 200. A non-blank jsmethod is passed along so it can
	 * come back in the result.
	 */
	@JavascriptInterface
	public void userLogin(String jsmethod) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("type", "WebBrowser_js_Load");
		if (jsmethod != null && !"".equals(jsmethod.trim())) {
			intent.putExtra("jsmethod", jsmethod);
		}
		startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login, runs the returned script name in the page. A name without "()"
		// gets it appended, so "done" runs "javascript:done()".
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			String jsmethod = data.getStringExtra("jsmethod");
			if (jsmethod != null && !"".equals(jsmethod)) {
				if (jsmethod.indexOf("()") < 0) {
					jsmethod += "()";
				}
				this.webView.loadUrl("javascript:" + jsmethod);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Downloads the share picture off the main thread and falls back to the bundled weixinicon
	 * when the download gives null. Sharing happens on the main thread in onPostExecute.
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void shareweixin(final String url, final String picurl, final String title, final String context) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {

				Bitmap bitmap = imageDownloadLocation.downloadBitmap(picurl);

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(WebBrowserActivity.this.getResources(), R.drawable.weixinicon);
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				shareToWeixin(WebBrowserActivity.this, context, url, title, result);
			}

		}.execute();
	}

	/**
	 * Same flow as shareweixin, but ends in shareToWeixinFriends.
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void shareweixinfriends(final String url, final String picurl, final String title, final String context) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {

				Bitmap bitmap = imageDownloadLocation.downloadBitmap(picurl);

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(WebBrowserActivity.this.getResources(), R.drawable.weixinicon);
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {

				shareToWeixinFriends(WebBrowserActivity.this, context, url, title, result);
			}

		}.execute();
	}

	/**
	 * The share completion callbacks take no action on this screen.
	 */
	protected void completeWeixinSuccess(boolean issuccess, int CODE) {
	}

	protected void completeWeixinFriendsSuccess(boolean issuccess, int CODE) {
	}

	protected void completeSinaWeiBoSuccess(boolean issuccess, int CODE) {
	}

	/**
	 * The title bar's visibility is the toggle state. Gone means full screen, so a tap restores
	 * the menu and title bar; otherwise a tap hides both.
	 */
	@Override
	public void onDoubleClick() {

		if (titleBar.getVisibility() == View.GONE) {
			// show
			if (!hiddenmenu) {
				layout_menu.setVisibility(View.VISIBLE);
				cancelFullScreen();
			}
		} else {
			// gone
			if (!hiddenmenu) {
				layout_menu.setVisibility(View.GONE);
				setFullScreen();
			}
		}

	}

	/**
	 * Loads order details for showOrder. It shows mProgressDialog, fetches with the current uid in
	 * the background, then opens ShopMyOrderDetailActivity.
	 */
	class OrderDetailTask extends AsyncTask<String, String, MyOrderInfoDto> {

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected MyOrderInfoDto doInBackground(String... params) {

			String customerID = UserManager.sharedUserManager(getApplicationContext()).getUid();
			String orderId = params[0];
			return ShopStreetService.getMyOrderInfo(customerID, orderId);
		}

		@Override
		protected void onPostExecute(MyOrderInfoDto result) {
			try {
				mProgressDialog.cancel();
				if (result != null) {
					Intent intent = new Intent(WebBrowserActivity.this, ShopMyOrderDetailActivity.class);
					intent.putExtra("data", result);
					startActivity(intent);
					// This browser closes once the order detail screen starts. A null result keeps
					// it open with a network error toast. Exceptions here are printed, not
					// rethrown.
					WebBrowserActivity.this.finish();
				} else {
					Toast.makeText(WebBrowserActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads are not handled in the app; the URL goes to whatever app handles ACTION_VIEW.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

}
