/*
 * Shows one wallet article as a stack of WebViews and lets the reader comment on it and share it.
 * onCreate posts a ContnetTypeData message to the setContent handler, which takes the ContentDto
 * from the intent or from mDBService. It splits the body at "<hr />", loads each part into its own
 * CustomWebView from an asset template, then appends a button row and a hidden comments WebView.
 * Comments are fetched with DataService and pushed into the page as javascript: URLs, and the page
 * calls back into this activity under the name "javatojs". Share and comment actions read
 * current_contentDto, which is set only after setContent has handled content type 0, and share
 * success hooks award credits through SendCreditsManager.
 */
package com.velreto.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.velreto.view.R;
import com.velreto.dto.CommentDataDto;
import com.velreto.dto.CommonParam;
import com.velreto.dto.ContentDto;
import com.velreto.dto.ContnetTypeData;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DataService;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.DataFormatUtil;
import com.velreto.util.HttpQuery;
import com.velreto.util.ImageUtil;
import com.velreto.util.NetUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.ShareUtils;
import com.velreto.util.StringUtil;
import com.velreto.view.base.BaseShareActivity;
import com.velreto.widget.CustomWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 钱包资讯
 */
@SuppressLint("NewApi")
public class WalletContentActivity extends BaseShareActivity {
	public static final int FIRSTREFRESH_DATA = 3;
	public static final int REFRESH_DATA = 1;
	public static final int MENU_ALERT_MSG = 5;
	/**
	 * Default WebView font sizes that setSize picks for the stored font-size index 0, 1 or 2.
	 */
	public static final int FIRST_FRONT = 18;
	public static final int SECOND_FRONT = 19;
	public static final int THIRD_FRONT = 20;
	/**
	 * When true, avatars are replaced by a bundled asset and img tags are stripped from the
	 * article. setContent recomputes it from getFromOffdownload or NetUtil.isHiddenPic before
	 * anything is rendered.
	 */
	private boolean hiddenPic = true;
	public static Window window;
	private static FrameLayout titleBar;
	private static final BrowserSettings brownserSettings = BrowserSettings
			.getInstance();
	public static int clickselect = -1;
	public static int maxwidth = 0;
	public static int maxhight = 0;
	/**
	 * Read from the "dataList" extra. When content type 0 loads, the TitleListDto whose id matches
	 * the article is marked read.
	 */
	public static List dataList = null;
	/**
	 * When true, setContent takes the article from the "content" extra instead of querying
	 * mDBService.
	 */
	private boolean intentBringsContent = false;
	/**
	 * Defaults to true, which hides the exchange button in the button row.
	 */
	private boolean hiddenpriceexchangebtn;
	/**
	 * The comments WebView built last in setContent, which is the target of addComment and of
	 * more().
	 */
	WebView commentsWebView;
	LayoutInflater inflater;
	/**
	 * Holds the article parts, then the button row, then the comments item. The code finds the
	 * comments item as the last child, so nothing may be added after it.
	 */
	LinearLayout linearLayout;
	private String id, sectionid, _publicName;
	/**
	 * Stays null until setContent handles a type-0 message. The share, comment and exchange
	 * methods dereference it.
	 */
	private ContentDto current_contentDto;
	private String current_contentTitle;

	private int location;

	private ArrayList<CustomWebView> webViews;

	/**
	 * Font-size index parsed from the "fontsize" config item in init, and written back when the
	 * user leaves through onclickBack or the back key.
	 */
	private int size;

	private View current_view;

	/**
	 * Built in initPopupWindow and never null afterwards. It is shown while the image viewer or a
	 * WeChat share is being prepared, and dismissed in onResume, onDestroy and the share tasks.
	 */
	private Dialog mProgressDialog;

	/**
	 * Request parameters of the comment being sent, passed to sendCommentHandler as the message
	 * object.
	 */
	public HashMap<String, String> current_comment;

	private ImageButton menu1, menu2, menu3, menu4;
	private boolean menu_flag = false;

	/**
	 * Local copy of the comment being sent, so the success branch of sendCommentHandler can render
	 * it without fetching it again.
	 */
	private CommentDataDto tempDataDto = new CommentDataDto();
	private String current_content, current_imgSrc;

	/**
	 * Id of the last comment injected into the page. more() sends it as lastcommentid; while it is
	 * null, more() only shows the "no more" toast.
	 */
	public String lastCommentId;

	public boolean loadingEnd = false;
	public boolean firstComments_flag = true;

	private int[] sizes = { FIRST_FRONT, SECOND_FRONT, THIRD_FRONT };

	private int current_num = 0;

	private IWXAPI api;
	/**
	 * Intent extras, which getTransaction uses to build a GetMessageFromWX.Req.
	 */
	private Bundle bundle;

	private boolean issendweixin = false;
	private boolean issendweixinfriend = false;

	Map addparam = new HashMap();

	public RadioGroup mainbtGroup;

	/**
	 * Main-thread handler used for delayed work: the staggered WebView loads and the wait() call
	 * before comments arrive.
	 */
	Handler commonHandler = new Handler();

	/*
	 * 微信处理接口
	 */
	IWXAPIEventHandler weixinHandler = new IWXAPIEventHandler() {
		@Override
		public void onReq(BaseReq arg0) {

		}

		@Override
		public void onResp(BaseResp arg0) {

		}
	};

	/**
	 * Builds a per-article credit type carrying the article id, title and its WeChat-friends share
	 * value when getAssignShare is 1. Otherwise it sends the default credit for a WeChat share
	 * from the article section.
	 */
	protected void completeWeixinSuccess(boolean isok, int CODE) {
		SendCreditsManager.SendTypeDto sendCreditsTypeDto = null;
		if (current_contentDto.getAssignShare() == 1) {
			sendCreditsTypeDto = new SendCreditsManager.SendTypeDoubleDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					current_contentDto.getId(),
					current_contentDto.getTitle(),
					current_contentDto.getShareWeiXinFriends());
		} else {
			sendCreditsTypeDto = new SendCreditsManager.SendTypeDefaultDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		}
		SendCreditsManager.getInstance().sendCreditsWithType(
				WalletContentActivity.this, mDBService, sendCreditsTypeDto);
	}

	/**
	 * Same choice as completeWeixinSuccess, but the credit target is the friend circle and the
	 * value comes from getShareWeiXinFriendCircle.
	 */
	protected void completeWeixinFriendsSuccess(boolean isok, int CODE) {
		SendCreditsManager.SendTypeDto sendCreditsTypeDto = null;
		if (current_contentDto.getAssignShare() == 1) {
			sendCreditsTypeDto = new SendCreditsManager.SendTypeDoubleDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					current_contentDto.getId(), current_contentDto.getTitle(),
					current_contentDto.getShareWeiXinFriendCircle());
		} else {
			sendCreditsTypeDto = new SendCreditsManager.SendTypeDefaultDto(
					SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		}
		SendCreditsManager.getInstance().sendCreditsWithType(
				WalletContentActivity.this, mDBService, sendCreditsTypeDto);
	}

	/**
	 * A null article or an assignShare of 0 gives default credits, and 1 gives per-article
	 * credits. Any other value, for example 2, sends nothing.
	 */
	protected void completeSinaWeiBoSuccess(boolean isok, int CODE) {
		if (current_contentDto == null
				|| current_contentDto.getAssignShare() == 0) {
			SendCreditsManager.getInstance().sendDefaultCredits(
					WalletContentActivity.this, mDBService,
					SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
					SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
		} else if (current_contentDto != null
				&& current_contentDto.getAssignShare() == 1) {
			SendCreditsManager
					.getInstance()
					.sendDoubleCredits(WalletContentActivity.this, mDBService,
							SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
							current_contentDto.getId(),
							current_contentDto.getTitle(),
							current_contentDto.getShareSinaWeibo());
		}
	}

	/**
	 * Any message sent here only closes the progress dialog if it is showing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		}
	};

	/**
	 * msg.obj must be the comment request Map. The network send runs in an AsyncTask, and
	 * rendering and the credit award run in onPostExecute on the main thread.
	 */
	final Handler sendCommentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AsyncTask<Map, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Map... params) {
					return DataService.sendDuijiangCommentMsg(params[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (!result) {
						Toast.makeText(WalletContentActivity.this,
								"发送失败!请稍候再试！", 1000).show();
					} else {
						// On success the comment is rendered from tempDataDto rather than from the
						// server reply, so the dialog must have filled tempDataDto before posting
						// the message.
						String fromuserid = mDBService.getConfigItem("uid");
						String userimg = null;
						if (hiddenPic) {
							userimg = "file:///android_asset/noavatarl.gif";
						} else {
							userimg = HttpQuery.getUserHead(fromuserid);
						}
						// A fixed relative-time label, because the comment has just been posted
						// and has no server timestamp here.
						String datetime = "1分钟前";
						// Every user-supplied field goes through jsEscape because it sits inside
						// single-quoted JS string literals. userimg and datetime are built locally
						// and are inserted as they are.
						String content = "javascript:addComment('"
								+ jsEscape(tempDataDto.getUserId()) + "','"
								+ jsEscape(tempDataDto.getUserName()) + "','" + userimg
								+ "','" + datetime + "','"
								+ jsEscape(tempDataDto.getContent()) + "','"
								+ jsEscape(tempDataDto.getReplyuid()) + "','"
								+ jsEscape(tempDataDto.getReplyuname()) + "','"
								+ jsEscape(tempDataDto.getReplymsg()) + "')";
						commentsWebView.loadUrl(content);

						// Reveals the comments item, which stays GONE while there are no comments,
						// so the first posted comment becomes visible.
						linearLayout.getChildAt(linearLayout.getChildCount() - 1)
								.setVisibility(View.VISIBLE);
						SendCreditsManager.getInstance().sendDefaultCredits(
								WalletContentActivity.this, mDBService,
								SendCreditsManager.SendCreditsTo.SEND_COMMENT,
								SendCreditsManager.SendCreditsFrom.SEND_ZIXUN);
					}

				}

			}.execute((Map) msg.obj);
		}
	};

	private final Handler noWeixinInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(WalletContentActivity.this, "请升级至最新版本微信！", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/** 转义拼接进 javascript: 字符串字面量的内容 */
	private static String jsEscape(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_content);
		inflater = getLayoutInflater();
		api = WXAPIFactory.createWXAPI(this, CommonParam.weixinAPP_ID, false);
		bundle = getIntent().getExtras();
		api.registerApp(CommonParam.weixinAPP_ID);

		_publicName = this.getIntent().getStringExtra("publicName");
		dataList = (List) getIntent().getSerializableExtra("dataList");
		hiddenpriceexchangebtn = getIntent().getBooleanExtra(
				"hiddenpriceexchangebtn", true);
		// Creates the progress dialog before init reads the font size and before any handler can
		// try to show or dismiss the dialog.
		initPopupWindow();
		init();
		initTitle();
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		if (_publicName != null) {
			titleView.setText(_publicName);
		}

		findViewById(R.id.contentmyshare).setVisibility(View.VISIBLE);
		id = this.getIntent().getStringExtra("id");
		sectionid = this.getIntent().getStringExtra("sectionid");
		intentBringsContent = this.getIntent().getBooleanExtra(
				"intentBringsContent", false);
		ContnetTypeData data = new ContnetTypeData();
		data.setId(id);
		data.setSectionId(sectionid);
		// Content type 0 is the path in setContent that sets current_contentDto and that leaves
		// with a timeout toast when no article is found.
		data.setContentType(0);

		Message msg = new Message();
		msg.obj = data;
		// 计算
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int hight = dm.heightPixels;
		float density = dm.density;

		// The screen width is converted to dp and then reduced by a margin scaled by density. For
		// example, 1080 px at density 3 gives 360 − 90.5 = 269.5, truncated to 269. The result
		// fills the template's {maxwidth}.
		maxwidth = (int) ((float) width / density - (30 * density + 0.5f));
		maxhight = (int) ((float) hight / density);
		// Enqueues the message rather than rendering inline, so the content is built on the main
		// looper after onCreate returns.
		setContent.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		// When this activity is the task root, the main tab screen is started first so that
		// leaving does not exit the app.
		if (super.isTaskRoot()) {
			Intent it = new Intent(this, MainTabActivity.class);
			startActivity(it);
		}

		// Back does nothing while the progress dialog is showing. Because the dialog is
		// cancelable, the first press closes the dialog instead.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes a dialog left open by setImgSrc or a share task when the user returns from
		// another screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void init() {
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		webViews = new ArrayList<CustomWebView>();
		// Integer.parseInt throws NumberFormatException if "fontsize" is missing or not numeric,
		// so that config item must hold a number before this activity starts.
		size = Integer.parseInt(mDBService.getConfigItem("fontsize"));
	}

	public void closejinbishow(View target) {
		// Hides the credit banner that setContent shows for articles with assignShare 1.
		findViewById(R.id.jinbishow).setVisibility(View.GONE);
	}

	/**
	 * The "shareType" extra picks the URL builder, and the current uid is appended as userid. Any
	 * value other than "tehui" or "duijiang" returns null.
	 */
	private String getShareUrl(String id) {
		String _location = this.getIntent().getStringExtra("shareType");
		String shareurl = null;
		if ("tehui".equals(_location)) {
			shareurl = ShareUtils.getShareUrl_TEHUI(id)
					+ "&userid="
					+ UserManager.sharedUserManager(getApplicationContext())
							.getUid();
		} else if ("duijiang".equals(_location)) {
			shareurl = ShareUtils.getShareUrl_DUIJIANG(id)
					+ "&userid="
					+ UserManager.sharedUserManager(getApplicationContext())
							.getUid();
		}
		return shareurl;
	}

	/*
	 * 分享
	 */
	@SuppressLint("NewApi")
	public void onMyChannelClick(View target) {

		String[] choices = { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈",
				"推荐给微信好友" };

		// The excerpt is clipped so that title, excerpt and URL fit about 130 characters. For
		// example, with 200 characters of plain text and a 40-character URL, textLength is 90.
		String shareUrl = getShareUrl(current_contentDto.getId());
		int textLength;
		if (StringUtil.html2Text(current_contentDto.getContent()).length() > 130
				- shareUrl.length()) {
			textLength = 130 - shareUrl.length();
		} else {
			textLength = StringUtil.html2Text(current_contentDto.getContent())
					.length();
		}
		// The Tencent text ends with the article's own link content, while the other text leaves
		// room for the share URL appended later.
		final String shareDataTenc = current_contentDto.getTitle()
				+ " "
				+ StringUtil.html2Text(current_contentDto.getContent())
						.substring(0, textLength) + "...  "
				+ current_contentDto.getLinkcontent();
		final String shareData = current_contentDto.getTitle()
				+ " "
				+ StringUtil.html2Text(current_contentDto.getContent())
						.substring(0, textLength) + "...  ";

		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The which index follows the order of the choices array: 0 Sina Weibo, 1 Tencent
				// Weibo, 2 friend circle, 3 WeChat friend.
				switch (which) {
				case 0:
					shareToSinaWeiBo(shareData + shareUrl, null);
					MobclickAgent.onEvent(WalletContentActivity.this,
							"33sharesina");
					break;
				case 1:
					dialog.cancel();
					MobclickAgent.onEvent(WalletContentActivity.this,
							"33sharetenc");
					HYHYShare.createShareTencentWBFactory().share(
							WalletContentActivity.this, shareDataTenc,
							null);
					break;
				case 2:
					MobclickAgent.onEvent(WalletContentActivity.this,
							"33sharewxfriend");
					int maxlenth = current_contentDto.getTitle().length()
							+ current_contentDto.getLinkcontent().length();
					String text = StringUtil
							.html2Text(current_contentDto.getContent());
					if (text.length() > 50) {
						text = text.substring(0, 50);
					}
					// A non-empty share image URL is fetched, and the bundled weixinicon is used
					// when the URL is empty or the result is null. Exceptions, including a
					// drawable that is not a BitmapDrawable, are swallowed, which can leave bmp
					// null.
					Resources res = getResources();
					Bitmap bmp = null;
					try {
						if (current_contentDto.getShareImageUrl() != null
								&& !current_contentDto.getShareImageUrl()
										.equals("")) {
							Drawable d = ImageUtil.getDrawableFromUrl(current_contentDto
									.getShareImageUrl());
							if (d != null) {
								BitmapDrawable bd = (BitmapDrawable) d;
								bmp = bd.getBitmap();
							}

						} else {
							bmp = BitmapFactory.decodeResource(res,
									R.drawable.weixinicon);
						}
						if (bmp == null) {
							bmp = BitmapFactory.decodeResource(res,
									R.drawable.weixinicon);
						}
					} catch (Exception e) {
					}
					// The friend-circle entry goes through shareToWeixinFriends, the share URL is
					// rebuilt from getShareUrl, and the text is at most the first 50 characters of
					// the plain text.
					shareToWeixinFriends(
							WalletContentActivity.this,
							text,
							getShareUrl(current_contentDto
									.getId()),
							current_contentDto.getTitle(), bmp);
					break;
				case 3:
					MobclickAgent.onEvent(WalletContentActivity.this,
							"33sharewx");
					int maxlenth2 = current_contentDto.getTitle().length()
							+ current_contentDto.getLinkcontent().length();
					String text2 = StringUtil
							.html2Text(current_contentDto.getContent());
					if (text2.length() > 50) {
						text2 = text2.substring(0, 50);
					}
					Resources res2 = getResources();
					Bitmap bmp2 = null;
					try {
						if (current_contentDto.getShareImageUrl() != null
								&& !current_contentDto.getShareImageUrl()
										.equals("")) {
							Drawable d = ImageUtil.getDrawableFromUrl(current_contentDto
									.getShareImageUrl());
							if (d != null) {
								BitmapDrawable bd = (BitmapDrawable) d;
								bmp2 = bd.getBitmap();
							}

						} else {
							bmp2 = BitmapFactory.decodeResource(res2,
									R.drawable.weixinicon);
						}
						if (bmp2 == null) {
							bmp2 = BitmapFactory.decodeResource(res2,
									R.drawable.weixinicon);
						}
					} catch (Exception e) {
					}
					// The WeChat friend entry mirrors case 2 but calls shareToWeixin.
					shareToWeixin(
							WalletContentActivity.this,
							text2,
							getShareUrl(current_contentDto
									.getId()),
							current_contentDto.getTitle(), bmp2);
					break;
				}
			}

		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_Holo_Light_Dialog).setTitle("分享")
				.setItems(choices, onselect);
		AlertDialog dialog = builder.create();
		// A transparent window background lets the Holo dialog theme draw without the default
		// frame behind it.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

	}

	private void initPopupWindow() {

		mProgressDialog = new Dialog(this, R.style.theme_dialog_alert);
		mProgressDialog.setContentView(R.layout.progress);
		mProgressDialog.setCancelable(true);
	}

	private void initTitle() {
		// Called from onCreate and again after a type-0 article loads, refreshing the static
		// window and title bar references.
		CustomWebView.activity_flag = 8;
		window = getWindow();
		titleBar = (FrameLayout) findViewById(R.id.freelook_title);
	}

	public void loadComments(WebView view, ContentDto contentDto) {
		// The tag on the view marks that comments were already requested, so later calls for the
		// same view do nothing. The same literal is stored right after the request starts.
		if ("1" != (String) view.getTag(R.id.isloadcomments)) {// 如果尚未加载过评论
			if (firstComments_flag) {

				firstComments_flag = false;
			}
			loadCommentsData(view, contentDto);
			view.setTag(R.id.isloadcomments, "1");
		}
	}

	/**
	 * Fetches the first page, which has no lastcommentid. onPreExecute schedules the page's wait()
	 * after 1 s, and the background step also sleeps 1 s before calling DataService.
	 */
	private void loadCommentsData(final WebView view, final ContentDto dto) {
		try {
			Map dataMap = new HashMap();
			dataMap.put("action", "getcomment"); // 获取评论列表
			dataMap.put("articleid", dto.getId());
			new AsyncTask<Map, Void, List<CommentDataDto>>() {
				@Override
				protected void onPreExecute() {
					commonHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							view.loadUrl("javascript:wait()");
						}

					}, 1000);
				}

				@Override
				protected List<CommentDataDto> doInBackground(Map... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return DataService.getDuijiangCommentMsgList(params[0]);
				}

				@Override
				protected void onPostExecute(List<CommentDataDto> result) {
					// No comments keeps the comments item hidden by hiding the last child of
					// linearLayout.
					if (result == null || result.size() == 0) {
						linearLayout.getChildAt(linearLayout.getChildCount() - 1)
								.setVisibility(View.GONE);
					} else {
						String name, userid, userimg;
						for (CommentDataDto commentDataDto : result) {
							name = commentDataDto.getUserName();
							userid = commentDataDto.getUserId();
							if (hiddenPic) {
								userimg = "file:///android_asset/noavatarl.gif";
							} else {
								userimg = HttpQuery.getUserHead(userid);
							}

							String datetime = PrettyDateFormat.getTimeGap(
									commentDataDto.getDateTime(), new Date());
							String content = commentDataDto.getContent();
							// Rows are added in result order through the page's addraw, and
							// lastCommentId ends as the id of the last row, which is the cursor
							// for more().
							content = "javascript:addraw('" + jsEscape(userid) + "','"
									+ jsEscape(name) + "','" + userimg + "','" + datetime
									+ "','" + jsEscape(commentDataDto.getContent())
									+ "','" + jsEscape(commentDataDto.getReplyuid())
									+ "','" + jsEscape(commentDataDto.getReplyuname())
									+ "','" + jsEscape(commentDataDto.getReplymsg())
									+ "')";
							lastCommentId = commentDataDto.getCommentId();
							view.loadUrl(content);
							linearLayout.getChildAt(
									linearLayout.getChildCount() - 1)
									.setVisibility(View.VISIBLE);
							// The more toggle is sent after every row, so the last call decides. A
							// page of 7 calls hiddenmore and a page of 10 calls showmore.
							if (result.size() < 10) {
								view.loadUrl("javascript:hiddenmore()");
							} else {
								view.loadUrl("javascript:showmore()");
							}
						}
					}
				}

			}.execute(dataMap);
			// Set as soon as the task is started, before any result arrives.
			loadingEnd = true;
		} catch (Throwable e) {
		}

	}

	/**
	 * Maps the stored index to a default font size, for example 1 → 19. Any other index leaves the
	 * WebView's own default.
	 */
	private void setSize(CustomWebView content, int size) {
		switch (size) {
		case 0:
			content.getSettings().setDefaultFontSize(FIRST_FRONT);
			break;
		case 1:
			content.getSettings().setDefaultFontSize(SECOND_FRONT);
			break;
		case 2:
			content.getSettings().setDefaultFontSize(THIRD_FRONT);
			break;
		}
	}

	/**
	 * 评论回复
	 */
	@JavascriptInterface
	public void reContent(String reuid, String recontent, String reform) {
		// Called from the page as javatojs.reContent. Without a stored username it opens login,
		// and after login onActivityResult opens the new-comment dialog rather than resuming this
		// reply.
		if (mDBService.getConfigItem("username") == null
				|| mDBService.getConfigItem("username").equals("")) {
			userLogin();
		} else {
			// The arguments are reordered on the way down: recontent becomes replymsg and reform
			// becomes replyuname in userreSendData.
			reForwardData(reuid, recontent, reform);
		}
	}

	public void reForwardData(final String reuid, final String recontent,
			final String reform) {
		if (mDBService.getConfigItem("username") != null
				&& !mDBService.getConfigItem("username").equals("")) {
			userreSendData(reuid, reform, recontent);
		}
	}

	/**
	 * Shows the reply dialog. Blank input only toasts; otherwise the request map and tempDataDto
	 * get the same content plus the reply uid, name and message, and are handed to
	 * sendCommentHandler.
	 */
	public void userreSendData(final String reuid, final String reform,
			final String replymsg) {
		// 获取EditView中的输入内容
		LayoutInflater factory = LayoutInflater.from(WalletContentActivity.this);
		final View textEntryView = factory.inflate(R.layout.sendtextdialog,
				null);
		final EditText content = (EditText) textEntryView
				.findViewById(R.id.content);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				WalletContentActivity.this,
				android.R.style.Theme_Holo_Light_Dialog);
		builder.setView(textEntryView);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				if (content.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写内容", Toast.LENGTH_SHORT).show();
				} else {
					current_comment = new HashMap();
					current_comment.put("action", "sendcomment");
					current_comment.put("content", content.getText().toString());
					current_comment.put("username",
							mDBService.getConfigItem("username"));
					current_comment.put("userid",
							mDBService.getConfigItem("uid"));
					current_comment.put("typeid",
							current_contentDto.getTypeid());
					current_comment.put("articleid",
							current_contentDto.getId());
					current_comment.put("replyuid", reuid);
					current_comment.put("replyuname", reform);
					current_comment.put("replymsg", replymsg);
					// A new CommentDataDto is created for each send, so an earlier send's success
					// handler still renders the values it captured.
					tempDataDto = new CommentDataDto();
					tempDataDto.setUserId(mDBService.getConfigItem("uid"));
					tempDataDto.setUserName(mDBService
							.getConfigItem("username"));
					tempDataDto.setContent(content.getText().toString());
					tempDataDto.setReplyuid(reuid);
					tempDataDto.setReplyuname(reform);
					tempDataDto.setReplymsg(replymsg);

					sendCommentHandler.obtainMessage(0, current_comment)
							.sendToTarget();
					dialog.cancel();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				try {
					Field mShowing = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					mShowing.setAccessible(true);
					mShowing.set(dialog, true);
				} catch (Exception e) {

				}
				dialog.dismiss();
			}
		});

		AlertDialog ad = builder.create();
		ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ad.show();
	}

	public void userLogin() {
		Intent intent = new Intent();
		intent.setClass(WalletContentActivity.this, LoginActivity.class);
		// Request code 0 is the one onActivityResult checks to continue into the new-comment
		// dialog.
		startActivityForResult(intent, 0);

	}

	public void forwardData() {
		if (mDBService.getConfigItem("username") != null
				&& !mDBService.getConfigItem("username").equals("")) {
			usersendData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK login for request 0 continues, and it always opens the new-comment
		// dialog.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				usersendData();
			}
		}
	}

	public void onSendNewComment(View v) {
		// Users without a stored username are sent to login first; the comment dialog opens after
		// a successful return.
		if (mDBService.getConfigItem("username") == null
				|| mDBService.getConfigItem("username").equals("")) {
			userLogin();
		} else {
			usersendData();
		}

	}

	/**
	 * Shows the new-comment dialog. Unlike the reply dialog, it refuses to send when the article's
	 * typeid or id is blank, and it sets the reply fields of tempDataDto to empty strings so
	 * addComment receives ''.
	 */
	public void usersendData() {
		Log.i("current_contentDto.getId", current_contentDto.getId());
		// 获取EditView中的输入内容
		LayoutInflater factory = LayoutInflater.from(WalletContentActivity.this);
		final View textEntryView = factory.inflate(R.layout.sendtextdialog,
				null);
		final EditText content = (EditText) textEntryView
				.findViewById(R.id.content);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				WalletContentActivity.this,
				android.R.style.Theme_Holo_Light_Dialog);
		builder.setView(textEntryView);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				if (content.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写内容", Toast.LENGTH_SHORT).show();
				} else {
					String typeid = current_contentDto.getTypeid();
					String articleid = current_contentDto.getId();
					if (typeid == null || articleid == null
							|| typeid.trim().equals("")
							|| articleid.trim().equals("")) {
						Toast.makeText(getApplicationContext(),
								"评论失败，请稍后再试！", Toast.LENGTH_SHORT).show();
					} else {
						current_comment = new HashMap();
						current_comment.put("action", "sendcomment");
						current_comment
								.put("content", content.getText().toString());
						current_comment.put("username",
								mDBService.getConfigItem("username"));
						current_comment.put("userid",
								mDBService.getConfigItem("uid"));
						current_comment.put("typeid", typeid);
						current_comment.put("articleid", articleid);
						tempDataDto = new CommentDataDto();
						tempDataDto.setUserId(mDBService
								.getConfigItem("uid"));
						tempDataDto.setUserName(mDBService
								.getConfigItem("username"));
						tempDataDto.setContent(content.getText().toString());
						tempDataDto.setReplyuid("");
						tempDataDto.setReplyuname("");
						tempDataDto.setReplymsg("");

						sendCommentHandler.obtainMessage(0, current_comment)
								.sendToTarget();
						dialog.cancel();
					}

				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				try {
					Field mShowing = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					mShowing.setAccessible(true);
					mShowing.set(dialog, true);
				} catch (Exception e) {

				}
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
			}
		});

		AlertDialog ad = builder.create();
		ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ad.show();
	}

	public void onclickBack(View target) {
		firstComments_flag = true;
		// Persists the font-size index before leaving, because this path calls super.onBackPressed
		// directly and skips onKeyUp.
		mDBService.modifyConfigItem("fontsize", String.valueOf(size));
		if (super.isTaskRoot()) {
			Intent it = new Intent(this, MainTabActivity.class);
			startActivity(it);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// The hardware back key persists the font size here. The dialog check in onBackPressed
			// runs separately.
			firstComments_flag = true;
			mDBService.modifyConfigItem("fontsize", String.valueOf(size));
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog so its window is not left attached to a finishing activity.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private final Handler setContent = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ContnetTypeData res = null;
			ContentDto contentDto = null;
			// Only a ContnetTypeData message renders anything. A ContentDto message returns right
			// after being read.
			if (msg.obj instanceof ContnetTypeData) {
				res = (ContnetTypeData) msg.obj;
				if (intentBringsContent) {
					contentDto = (ContentDto) WalletContentActivity.this
							.getIntent().getSerializableExtra("content");
				} else {
					contentDto = mDBService.selectContext(res.getSectionId(),
							res.getId());
				}

			} else if (msg.obj instanceof ContentDto) {
				contentDto = (ContentDto) msg.obj;
				return;
			}

			// A missing type-0 article shows the timeout toast and leaves the screen, while a
			// missing type-3 article does nothing.
			if (contentDto == null && res.getContentType() == 0) {
				Toast.makeText(getApplicationContext(), "请求超时 网络不给力哦", Toast.LENGTH_SHORT)
						.show();
				WalletContentActivity.super.onBackPressed();
			} else if (contentDto == null && res.getContentType() == 3) {

			} else {

				// Offline-downloaded articles always show pictures; otherwise NetUtil decides.
				if (contentDto.getFromOffdownload() == 1) {
					hiddenPic = false;
				} else {
					hiddenPic = NetUtil
							.isHiddenPic(WalletContentActivity.this);
				}
				// Each "<hr />"-separated part gets its own item and WebView. For example, "A<hr
				// />B" gives two items, and only the first shows the title.
				String array[] = contentDto.getContent().split("<hr />");
				View itemView;
				String contentPart = null;
				CustomWebView webView;
				for (int i = 0; i < array.length; i++) {
					itemView = inflater.inflate(R.layout.wallet_content_item, null);

					if (i == 0) {
						TextView textView = (TextView) itemView
								.findViewById(R.id.title);
						textView.setText(contentDto.getTitle());
						textView.setVisibility(View.VISIBLE);
					}
					contentPart = array[i];
					webView = (CustomWebView) itemView.findViewById(R.id.webView);
					webView.setWebChromeClient(new WebChromeClient());
					webView.setClickable(true);
					webView.setLongClickable(false);
					webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					webView.setBackgroundColor(Color.parseColor("#ffffff")); // 设置背景色
					webView.getSettings().setBuiltInZoomControls(false); // 不显示缩放按钮
					webView.getSettings().setAllowFileAccess(true);
					webView.getSettings().setJavaScriptEnabled(true); // 支持js
					webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
					webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					setSize(webView, size);
					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					webView.getSettings().setBlockNetworkImage(false);
					webView.getSettings().setBlockNetworkLoads(false);
					// Every article WebView exposes this activity to its page as "javatojs".
					webView.addJavascriptInterface(WalletContentActivity.this,
							"javatojs");
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					webView.setFocusable(false);
					webViews.add(webView);
					// The template is read and filled again for each part. {font-size} and
					// {day-night} always get the same fixed values, whatever the stored size.
					String contentFileString = DataFormatUtil.getInstance()
							.getFromAssets(WalletContentActivity.this,
									"article_wallet_content_item.html");
					// 开始替换......
					contentFileString = contentFileString.replace(
							"{article-title}", contentDto.getTitle());
					contentFileString = contentFileString.replace(
							"{article-linksource}",
							"来源 ：" + contentDto.getSource());
					contentFileString = contentFileString.replace(
							"{article-time}", contentDto.getTime());
					contentFileString = contentFileString.replace("{font-size}",
							"10");
					contentFileString = contentFileString.replace(
							"{day-night}",
							"15");
					contentFileString = contentFileString.replace("{nextid}",
							contentDto.getNextId());
					contentFileString = contentFileString.replace("{preid}",
							contentDto.getPreId());
					contentFileString = contentFileString.replace("{id}",
							contentDto.getId());
					contentFileString = contentFileString.replace("{title}",
							contentDto.getTitle());

					contentFileString = contentFileString.replace("{maxwidth}",
							"" + maxwidth);

					// Blank link content, or link content without "http", turns the template's
					// _hiddenLink token into true.
					if (contentDto.getLinkcontent().trim().equals("")
							|| contentDto.getLinkcontent().trim()
									.indexOf("http") == -1) {
						contentFileString = contentFileString.replace(
								"_hiddenLink", "true");
					}

					// With pictures hidden, StringUtil.replaceImgTag rewrites the img tags of this
					// part before it is inserted.
					if (hiddenPic) {
						contentFileString = contentFileString.replace(
								"{article-content}", StringUtil.replaceImgTag(contentPart));
					} else {
						contentFileString = contentFileString.replace(
								"{article-content}", contentPart);
					}

					if (!hiddenPic) {
					}
					final WebView mWebView = webView;
					final String mFile = contentFileString;
					// 排队加载WebView
					commonHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mWebView.loadDataWithBaseURL("about:blank",
									mFile, "text/html", "UTF-8",
									null);
						}
					}, i * 100);
					linearLayout.addView(itemView);
				}

				/* 增加按钮 */
				RelativeLayout buttons = (RelativeLayout) inflater
						.inflate(R.layout.wallet_content_buttons, null);
				if (hiddenpriceexchangebtn) {
					buttons.findViewById(R.id.exchange).setVisibility(
							View.GONE);
				} else {
					buttons.findViewById(R.id.exchange).setVisibility(
							View.VISIBLE);
				}
				linearLayout.addView(buttons);
				/* 增加评论界面 */
				View commentsItemView = inflater.inflate(R.layout.wallet_content_item, null);
				CustomWebView webView2 = (CustomWebView) commentsItemView.findViewById(R.id.webView);
				webView2.setWebChromeClient(new WebChromeClient());
				webView2.setClickable(true);
				webView2.setLongClickable(false);
				webView2.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				webView2.setBackgroundColor(Color.parseColor("#ffffff")); // 设置背景色
				webView2.getSettings().setBuiltInZoomControls(false); // 不显示缩放按钮
				webView2.getSettings().setAllowFileAccess(true);
				webView2.getSettings().setJavaScriptEnabled(true); // 支持js
				webView2.getSettings().setPluginState(WebSettings.PluginState.OFF);
				webView2.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				setSize(webView2, size);
				webView2.getSettings().setDefaultTextEncodingName("UTF-8");
				webView2.getSettings().setBlockNetworkImage(false);
				webView2.getSettings().setBlockNetworkLoads(false);
				webView2.addJavascriptInterface(WalletContentActivity.this, "javatojs");
				webView2.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webView2.setFocusable(false);
				webViews.add(webView2);

				String contentFileString = DataFormatUtil.getInstance()
						.getFromAssets(WalletContentActivity.this,
								"article_wallet_content_comments.html");
				// 开始替换......
				contentFileString = contentFileString.replace(
						"{article-title}", contentDto.getTitle());
				contentFileString = contentFileString.replace(
						"{article-linksource}",
						"来源 ：" + contentDto.getSource());
				contentFileString = contentFileString.replace(
						"{article-time}", contentDto.getTime());
				contentFileString = contentFileString.replace("{font-size}",
						"10");
				contentFileString = contentFileString.replace(
						"{day-night}",
						"15");
				contentFileString = contentFileString.replace("{nextid}",
						contentDto.getNextId());
				contentFileString = contentFileString.replace("{preid}",
						contentDto.getPreId());
				contentFileString = contentFileString.replace("{id}",
						contentDto.getId());
				contentFileString = contentFileString.replace("{title}",
						contentDto.getTitle());
				contentFileString = contentFileString.replace("{maxwidth}",
						"" + maxwidth);

				// Loaded at once rather than staggered, so the page's JS functions can exist
				// before loadComments schedules wait() and injects rows.
				webView2.loadDataWithBaseURL("about:blank", contentFileString, "text/html",
					"UTF-8", null);

				commentsItemView.findViewById(R.id.line).setVisibility(View.GONE);
				commentsItemView.setVisibility(View.GONE);
				linearLayout.addView(commentsItemView);

				commentsWebView = webView2;

				// Takes the DTO as an argument, so it works before current_contentDto is assigned
				// below.
				loadComments(webView2, contentDto);

				linearLayout.setTag(contentDto);
				// Only type 0 makes the article current, which enables sharing and commenting and
				// toggles the credit banner.
				if (res != null && res.getContentType() == 0) {
					current_contentDto = contentDto;
					current_contentTitle = current_contentDto.getTitle();
					initTitle();

					if (current_contentDto.getAssignShare() == 1) {
						WalletContentActivity.this.findViewById(R.id.jinbishow)
								.setVisibility(View.VISIBLE);
					} else {
						WalletContentActivity.this.findViewById(R.id.jinbishow)
								.setVisibility(View.GONE);
					}
					dataList = (List) WalletContentActivity.this.getIntent()
							.getSerializableExtra("dataList");
					if (dataList != null && dataList.size() > 0) {
						for (int i = 0; i < dataList.size(); i++) {
							// Compares the int id of each TitleListDto with the parsed article id
							// and marks only the first match as read.
							if (dataList.get(i) instanceof TitleListDto
									&& ((TitleListDto) dataList.get(i)).getId() == Integer
									.parseInt(current_contentDto.getId())) {
								((TitleListDto) dataList.get(i)).setIsread("1");
								break;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Shows the progress dialog, then starts ImageViewShow from a new thread with the tapped
	 * image's index, every image URL and a title. onResume closes the dialog when the user
	 * returns.
	 */
	public void setImgSrc(final String image, final String[] images) {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		new Thread() {
			@Override
			public void run() {
				int id = getImgId(image, images);
				String title = null;
				if (current_contentDto == null) {
					title = "浏览图片";
				} else {
					title = current_contentDto.getTitle();
				}
				Intent intent = new Intent(WalletContentActivity.this,
						ImageViewShow.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", id);
				bundle.putStringArray("imgSrc", images);
				bundle.putString("title", title);
				intent.putExtras(bundle);
				WalletContentActivity.this.startActivity(intent);
			}
		}.start();
	}

	/**
	 * The match ignores case. When no URL matches, 0 is returned, so the viewer opens at the first
	 * image.
	 */
	public int getImgId(String image, String[] images) {
		for (int i = 0; i < images.length; i++) {
			if (image.equalsIgnoreCase(images[i])) {
				return i;
			}
		}
		return 0;
	}

	@JavascriptInterface
	public void link() {
		try {
			// Opens non-empty link content with ACTION_VIEW. Any exception, including the lack of
			// a handling app, ends in a toast.
			if (!current_contentDto.getLinkcontent().equals("")) {
				Uri uri = Uri.parse(current_contentDto.getLinkcontent());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} catch (Exception e) {
			Toast.makeText(this, "亲 机器貌似木有浏览器~", Toast.LENGTH_SHORT).show();
		}
	}

	public void webpriceexchange(View v) {
		String uid = mDBService.getConfigItem("uid");
		// A uid that is null, empty or the literal text "null" counts as logged out. Login is then
		// started without a result, so exchange is not resumed afterwards.
		if (uid == null || "".equals(uid) || "null".equals(uid)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, PriceExchangeActivity.class);
			intent.putExtra("pchange_title", current_contentDto.getTitle());
			intent.putExtra("pchange_prize", this.getIntent().getStringExtra(
					"prize"));
			intent.putExtra("pchange_articleid", current_contentDto.getId());
			startActivity(intent);
		}
	}

	public void webshareweixin() {
		MobclickAgent.onEvent(this, "33shareweixin");
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		// shareweixin can download the share image, so it runs in doInBackground and the dialog is
		// closed in onPostExecute.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				shareweixin();
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);

	}

	public void shareweixin() {
		// WeChat friend shares use a fixed invitation text and the URL from getShareUrl, with the
		// same image fallback as the share menu.
		String text = "这篇文章不错，分享给你看看，点击查看";
		Resources res = getResources();
		Bitmap bmp = null;
		try {
			if (current_contentDto.getShareImageUrl() != null
					&& !current_contentDto.getShareImageUrl().equals("")) {
				Drawable d = ImageUtil.getDrawableFromUrl(current_contentDto
						.getShareImageUrl());
				if (d != null) {
					BitmapDrawable bd = (BitmapDrawable) d;
					bmp = bd.getBitmap();
				}

			} else {
				bmp = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
		} catch (Exception e) {
		}

		shareToWeixin(this, text,
				getShareUrl(current_contentDto.getId()),
				current_contentDto.getTitle(), bmp);
	}

	public void websharesinaweibo(View view) {
		// Uses the same 130-character clamp as onMyChannelClick, then appends the share URL.
		String shareUrl = getShareUrl(current_contentDto.getId());

		int textLength;
		if (StringUtil.html2Text(current_contentDto.getContent()).length() > 130
				- shareUrl.length()) {
			textLength = 130 - shareUrl.length();
		} else {
			textLength = StringUtil.html2Text(current_contentDto.getContent())
					.length();
		}

		final String shareData = current_contentDto.getTitle() + " "
				+ StringUtil.html2Text(current_contentDto.getContent()).substring(0, textLength)
				+ "...  ";

		shareToSinaWeiBo(shareData + shareUrl, null);
	}

	public void webshareweixinfriends(View view) {
		MobclickAgent.onEvent(this, "33webshareweixinfriends");
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		// Runs shareweixinfriends off the main thread for the same image download, and closes the
		// dialog when it ends.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				shareweixinfriends();
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);

	}

	public void shareweixinfriends() {
		String text = StringUtil.html2Text(current_contentDto.getContent());
		if (text.length() > 50) {
			text = text.substring(0, 50);
		}
		// Unlike getShareUrl, this URL comes from the article's channel type and id, with
		// location=weixin and the uid appended.
		String weixinfriendUrl = ShareUtils.getShareUrl_ZIXUN(
				current_contentDto.getChanneltype(),
				current_contentDto.getId())
				+ "&location=weixin"
				+ "&userid="
				+ UserManager.sharedUserManager(getApplicationContext())
						.getUid();

		Resources res = getResources();
		Bitmap bmp = null;
		try {
			if (current_contentDto.getShareImageUrl() != null
					&& !current_contentDto.getShareImageUrl().equals("")) {
				Drawable d = ImageUtil.getDrawableFromUrl(current_contentDto
						.getShareImageUrl());
				if (d != null) {
					BitmapDrawable bd = (BitmapDrawable) d;
					bmp = bd.getBitmap();
				}

			} else {
				bmp = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
			}
		} catch (Exception e) {
		}
		shareToWeixinFriends(WalletContentActivity.this, text, weixinfriendUrl,
				current_contentDto.getTitle(), bmp);
	}

	private String getTransaction() {
		// Reads the transaction of a request rebuilt from the intent extras saved in onCreate.
		final GetMessageFromWX.Req wx = new GetMessageFromWX.Req(bundle);
		return wx.transaction;
	}

	@JavascriptInterface
	public void more() {
		// Called from the page to load the next page after lastCommentId. The fetch runs inline in
		// the caller, and rows, cursor and the more toggle follow the same rules as
		// loadCommentsData.
		if (lastCommentId != null) {
			commentsWebView.loadUrl("javascript:wait()");
			Map param = new HashMap();
			param.put("action", "getcomment"); // 获取评论列表
			param.put("articleid", current_contentDto.getId());
			param.put("lastcommentid", lastCommentId); // 从上次最后一条评论之后继续获取
			List<CommentDataDto> result = DataService
					.getDuijiangCommentMsgList(param);
			// An empty page hides the more control and toasts, while lastCommentId keeps its old
			// value.
			if (result == null || result.size() == 0) {
				commentsWebView.loadUrl("javascript:hiddenmore()");
				Toast.makeText(this, "没有更多评论了!", Toast.LENGTH_SHORT).show();
			} else {

				String name, userid, userimg;

				for (CommentDataDto commentDataDto : result) {

					lastCommentId = commentDataDto.getCommentId();
					name = commentDataDto.getUserName();
					userid = commentDataDto.getUserId();
					if (hiddenPic) {
						userimg = "file:///android_asset/noavatarl.gif";
					} else {
						userimg = HttpQuery.getUserHead(userid);
					}

					String datetime = PrettyDateFormat.getTimeGap(
							commentDataDto.getDateTime(), new Date());
					String content = commentDataDto.getContent();
					content = "javascript:addraw('" + jsEscape(userid) + "','" + jsEscape(name)
							+ "','" + userimg + "','" + datetime + "','"
							+ jsEscape(content) + "','" + jsEscape(commentDataDto.getReplyuid())
							+ "','" + jsEscape(commentDataDto.getReplyuname()) + "','"
							+ jsEscape(commentDataDto.getReplymsg()) + "')";
					commentsWebView.loadUrl(content);
					if (result.size() < 10) {
						commentsWebView.loadUrl("javascript:hiddenmore()");
					} else {
						commentsWebView.loadUrl("javascript:showmore()");
					}
				}
			}

		} else {
			Toast.makeText(this, "没有更多评论了!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gives the type followed by the current millisecond count, or only the count when type is
	 * null, so two calls in different milliseconds differ.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public void onclickbuy(View v) {

	}
}
