/*
 * Shows one forum thread as a vertical list of post views and loads further pages as the user
 * scrolls or refreshes. Every reload goes through showDataHandler, which replaces forumList and
 * calls loadData to rebuild all rows. Paging goes through showAddDataHandler, which appends to
 * forumList and calls addMoreData. Both run BBSService.getDataContent on an AsyncTask and share
 * sendDataParam, pageNum and the requesting flag. Each post body is rendered in a WebView from the
 * forumarticle.html asset, and image taps open ImageViewShow with the full list of large image
 * URLs. Share callbacks award credits, using the share fields that loadData reads from the
 * thread's first post.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSContent;
import com.velreto.dto.BBSPicAttachment;
import com.velreto.imageviewloader.BaseImageDownloader;
import com.velreto.imageviewloader.FileCache;
import com.velreto.imageviewloader.FileCacheTemp;
import com.velreto.service.BBSService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.BaseWebViewClient;
import com.velreto.util.DataFormatUtil;
import com.velreto.util.DensityUtils;
import com.velreto.util.NetUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.StringUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShareActivity;
import com.velreto.widget.PullScrollView;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示帖子内容
 */
@SuppressLint("NewApi")
public class BBSContentActivity extends BaseShareActivity
		implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Declared message codes; the handlers in this class never check msg.what.
	 */
	public static final int REFRESH_DATA = 1; // 刷新数据

	public static final int ADDMORE_DATA = 2; // 添加更多数据

	/**
	 * Static, so another screen can set it to true; onResume then runs one refresh and clears it.
	 */
	public static boolean isflush = false;

	/**
	 * fid and tid come from the launching intent; fname is set from the first post's subject in
	 * loadData and passed on to the reply and login screens.
	 */
	public String fid = "", tid = "", fname = "";

	/**
	 * The posts currently shown, in display order. It starts as the intent's "dataList", is
	 * replaced by a full reload and is extended by paging; several handlers read index 0 as the
	 * thread's opening post.
	 */
	public List forumList = null;// 论坛数据列表

	private LinearLayout forumdata;// 显示论坛数据内容列表
	private String _publicName;

	private int pageNum = 1;// 页数

	/**
	 * Set in onBottom and cleared when the paging task finishes, so a second scroll to the bottom
	 * cannot start an overlapping page request.
	 */
	private boolean requesting = false;// 是否正在请求数据

	/**
	 * Footer row that shows the loading state or the end-of-list state; it is removed before rows
	 * are appended and added back as the last child.
	 */
	private View bbscontnetMore = null;

	private TextView textmore = null;

	private DisplayMetrics dm = null;

	private int screenWidth = 0; // 屏幕宽度

	/**
	 * Display width of post images: screen width minus 200 px; heights are scaled to keep each
	 * bitmap's aspect ratio.
	 */
	private int picWidth = 0; // 论坛帖子里面的图片展示的宽度

	private int screenHeight = 0;

	/**
	 * Request parameters for getDataContent. A full reload replaces the map; paging only merges
	 * into it, so filters such as authorid or ordertype from the last reload carry over to later
	 * pages.
	 */
	private Map sendDataParam;

	/**
	 * Result of the latest getDataContent call, written on the background thread and read in
	 * onPostExecute.
	 */
	List bbsContentList = null;

	private ProgressBar progressBar1;

	private View vwSpaceBlock;

	private LinearLayout llBBSMoreList;

	private LinearLayout llContent;

	private PullScrollView scroll;

	private Animation showAnimation;

	private Animation hideAnimation;

	/**
	 * Turns an img src holding a numeric drawable id into a Drawable for Html.fromHtml in the
	 * title line.
	 */
	private Html.ImageGetter imageGetter;// 加载图片，加精等图片；

	/**
	 * 1 marks a thread with a special share reward; it switches the banner and the credit DTO used
	 * by the complete*Success callbacks.
	 */
	private int assignShare = 0;
	private String shareSinaWeibo = "";
	private String shareWeiXinFriends = "";
	private String shareWeiXinFriendCircle = "";
	private String shareTid;
	private String shareTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, and the layout is set
		// before super.onCreate so the base class can find its views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbscontent_listview);

		super.onCreate(savedInstanceState);
		hyhyWeixin = HYHYShare.createShareWeiXinFactory(this);
		// The source must parse as an int resource id; any other string throws
		// NumberFormatException from parseInt.
		imageGetter = new Html.ImageGetter() { // 用id加载图片
			public Drawable getDrawable(String source) {
				int id = Integer.parseInt(source);
				Drawable drawable = BBSContentActivity.this.getResources().getDrawable(id);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				return drawable;
			}
		};
		sendDataParam = new HashMap();
		_publicName = this.getIntent().getStringExtra("publicName");
		// 从通知栏跳转过来要计数
		boolean fromNotification = this.getIntent().getBooleanExtra("fromNotification", false);
		if (fromNotification) {
			DataAnalysis.onEvent(this, "37notificationToBBS");
		}
		// A null tid is stored as is and later goes into the request map and intents unchanged.
		fid = this.getIntent().getStringExtra("fid");
		tid = this.getIntent().getStringExtra("tid");

		forumList = (List) this.getIntent().getSerializableExtra("dataList");
		pageNum = this.getIntent().getIntExtra("page", 1);
		forumdata = new LinearLayout(this);// 标题和界面内容的加载列表
		forumdata.setOrientation(LinearLayout.VERTICAL);// 内容加载控件放在一起用线性布局

		scroll = (PullScrollView) findViewById(R.id.pullscroll);
		// Any touch on the scroll view closes the drop-down menu; returning false lets the scroll
		// view still handle the gesture.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (llBBSMoreList.getVisibility() == View.VISIBLE) {
					moreListHide();
				}
				return false;
			}
		});
		llContent = (LinearLayout) findViewById(R.id.linearLayout_pull);
		initPullScrollView();
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		titleView.setText(_publicName);

		View v = findViewById(R.id.bbs_forum_content_right);
		v.setVisibility(View.VISIBLE);

		// Inflated once and reused as the footer on every rebuild, so its text and visibility keep
		// their last state until a handler resets them.
		bbscontnetMore = LayoutInflater.from(this).inflate(R.layout.bbscontnet_textmore, null);// 显示最后一项的view
		textmore = (TextView) bbscontnetMore.findViewById(R.id.textmore);
		textmore.setText("正在加载数据");
		vwSpaceBlock = bbscontnetMore.findViewById(R.id.view_spaceBlock);// 用于占空间显示加载更多状态栏；
		progressBar1 = (ProgressBar) bbscontnetMore.findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.VISIBLE);

		// Both menu animations move the menu by its own height: show slides in from -100% to 0,
		// hide slides out from 0 to -100%, each over 200 ms.
		showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		showAnimation.setDuration(200);
		hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		hideAnimation.setDuration(200);

		llBBSMoreList = (LinearLayout) findViewById(R.id.bbscontent_menu);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int nScreenWidth = dm.widthPixels;// 宽度
		int nScreenHeigh = dm.heightPixels;// 高度
		float density = dm.density;

		screenWidth = DensityUtils.getDisplay(this)[0];
		// Example: a 1080 px wide screen gives picWidth 880.
		picWidth = screenWidth - 200;

		// The first render is posted 100 ms later on the main thread and draws the list passed in
		// the intent, with no network request.
		LoadDataHandler.sendEmptyMessageDelayed(0, 100);

		CheckBox seeLzCheckBox = (CheckBox) findViewById(R.id.see_lz_checkbox);
		seeLzCheckBox.setOnCheckedChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes page 1 once, then flips the static flag back to false.
		if (isflush) {
			onClickRefresh(null);
			isflush = !isflush;
		}
	}

	/**
	 * 回到顶部
	 */
	public void onToTopClick(View view){
		scroll.smoothScrollTo(0, 0);
	}
	/**
	 * 只看楼主
	 * 
	 * @param view
	 */
	public void onClickOnlyFloor(View view) {
		DataAnalysis.onEvent(this, "35forumContentOnlyFloor");
		// Assumes at least one post is loaded; index 0 supplies the author id used as the filter.
		BBSContent content = (BBSContent) forumList.get(0);
		String authorid = content.getAuthorid();
		pageNum = 1;
		Map map = new HashMap();
		map.put("page", String.valueOf(pageNum));
		map.put("authorid", authorid);

		Message msg = new Message();
		msg.obj = map;
		showDataHandler.sendMessage(msg);
		moreListHide();
	}

	/**
	 * Opens the reply screen for one post; the clicked view's tag must be that post's BBSContent,
	 * set in loadData and addMoreData. Users without a name are sent to login instead.
	 */
	public void reforumsubjectfloor(View view) {
		if (UserManager.sharedUserManager(getApplicationContext()).getUserName() != null
				&& !UserManager.sharedUserManager(getApplicationContext()).getUserName().equals("")) {
			BBSContent content = (BBSContent) view.getTag();
			Intent intent = new Intent(this, BBSReSendPostContentActivity.class);
			intent.putExtra("tid", String.valueOf(tid));
			intent.putExtra("fid", String.valueOf(fid));
			intent.putExtra("fname", fname);
			intent.putExtra("layer", content.getNumber());
			intent.putExtra("reuserid", content.getAuthorid());
			intent.putExtra("repid", content.getPid());
			startActivityForResult(intent, 0);

		} else {
			userLogin();
		}

	}

	/**
	 * 排序方式
	 */
	public void onClickLastPost(View view) {
		DataAnalysis.onEvent(this, "35forumContentLastReply");
		pageNum = 1;

		Map map = new HashMap();
		map.put("page", String.valueOf(pageNum));
		// The "1" value is sent as is; paging keeps it because showAddDataHandler merges into the
		// same sendDataParam.
		map.put("ordertype", "1");

		Message msg = new Message();
		msg.obj = map;
		showDataHandler.sendMessage(msg);
		moreListHide();
	}

	/**
	 * 刷新按钮
	 */
	public void onClickRefresh(View view) {
		DataAnalysis.onEvent(this, "35forumContentRefresh");
		// Resets to page 1 with no filters, because showDataHandler builds a fresh parameter map.
		pageNum = 1;
		Map map = new HashMap();
		map.put("page", String.valueOf(pageNum));
		Message msg = new Message();
		msg.obj = map;
		showDataHandler.sendMessage(msg);
		moreListHide();
	}

	public void onClickFavourite(View view) {
		// Users without a uid are sent to login; otherwise the favourite call runs off the main
		// thread and a toast reports the Boolean result.
		final String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();

		if (uid != null && !uid.equals("")) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(final Void... params) {

					return BBSService.getInstance().favoritePost(uid, tid);
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					String msg;
					if (result) {
						msg = "收藏成功！";
					} else {
						msg = "收藏失败！";
					}
					Toast.makeText(BBSContentActivity.this, msg, 1000).show();
				}
			}.execute();
		} else {
			userLogin();
		}
		moreListHide();
	}

	/**
	 * 弹出更多
	 */
	public void onForumMoreClick(View view) {
		// Toggles the menu; visibility INVISIBLE matches neither case and does nothing.
		switch (llBBSMoreList.getVisibility()) {
		case View.VISIBLE:
			moreListHide();
			break;

		case View.GONE:
			moreListShow();
			break;
		}
	}

	public void showforwardwindow(View view) {
		View v = LayoutInflater.from(this).inflate(R.layout.bbscontent_showwindow, null);
		EditText page = (EditText) v.findViewById(R.id.page);
		TextView textinfo = (TextView) v.findViewById(R.id.textinfo);
		// Page count and current page come from the first loaded post, so the dialog assumes
		// forumList is non-empty.
		BBSContent bbscontent = (BBSContent) forumList.get(0);
		textinfo.setText("当前" + bbscontent.getPage() + "/" + bbscontent.getPages() + "页");
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setView(v);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Input that fails to parse, or lies outside 1..pages, closes the dialog with a
				// toast and no request. Example: with 5 pages, "6" and "0" are rejected and "3"
				// loads page 3.
				int pagenum = 0;
				String pageText = page.getText().toString().trim();
				try {
					pagenum = Integer.parseInt(pageText);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "请填写正确的页数", Toast.LENGTH_SHORT).show();
					dialog.cancel();
					return;
				}
				if (pagenum > Integer.parseInt(bbscontent.getPages()) || pagenum < 1) {
					Toast.makeText(getApplicationContext(), "请填写正确的页数", Toast.LENGTH_SHORT).show();
					dialog.cancel();
					return;
				}
				pageNum = pagenum;
				Map map = new HashMap();
				map.put("page", String.valueOf(pageNum));
				// Keeps the see-only-author filter when the checkbox is ticked, so the jump stays
				// within that author's posts.
				if (((CheckBox) findViewById(R.id.see_lz_checkbox)).isChecked()) {
					map.put("authorid", bbscontent.getAuthorid());
				}
				Message msg = new Message();
				msg.obj = map;
				showDataHandler.sendMessage(msg);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Sets the private mShowing flag of the dialog's superclass to true by
					// reflection before dismissing; any failure is ignored and dismiss still runs.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {

				}
				dialog.dismiss();
			}
		});
		builder.show();
		moreListHide();
	}

	/**
	 * 发帖 评论
	 * 
	 * @param target
	 */
	public void sendTiezi(View target) {
		// Only a non-empty user name counts as logged in; replying to the thread as a whole passes
		// no floor or reply target.
		if (UserManager.sharedUserManager(getApplicationContext()).getUserName() != null
				&& !UserManager.sharedUserManager(getApplicationContext()).getUserName().equals("")) {
			Intent intent = new Intent(this, BBSReSendPostContentActivity.class);
			intent.putExtra("fid", fid);
			intent.putExtra("tid", tid);
			intent.putExtra("fname", fname);

			startActivityForResult(intent, 0);

		} else {
			userLogin();
		}
	}

	/**
	 * Starts login for a result with the thread ids, so the caller's onActivityResult path sees
	 * request code 0 as for replies.
	 */
	public void userLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("fname", fname);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes any progress dialog still open from a background task when the screen leaves the
		// foreground.
		runOnUiThread(dismissAction);
	}

	/**
	 * 初始化下拉刷新视图和监听
	 */
	private void initPullScrollView() {
		// Rotates the header arrow from -180 to 0 degrees around its centre over 200 ms; it is
		// shared by the pulled-enough and pulled-back states.
		final Animation reverseRoundAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		reverseRoundAnimation.setDuration(200);

		// The pull distance needed to refresh is one eighth of the display height.
		scroll.setPullHeaderView(getLayoutInflater().inflate(R.layout.bbs_list_pull_header, null),
				getWindowManager().getDefaultDisplay().getHeight() / 8, new PullScrollView.OnPullListener() {

					@Override
					public void onResetView(View pullHeaderView) {
						ImageView arrow = (ImageView) pullHeaderView.findViewById(R.id.pull_header_arrow);
						TextView text = (TextView) pullHeaderView.findViewById(R.id.pull_header_text);
						text.setText("下拉刷新");
						ProgressBar bar = (ProgressBar) pullHeaderView.findViewById(R.id.pull_header_progressBar);
						arrow.setVisibility(View.VISIBLE);
						bar.setVisibility(View.GONE);
						arrow.setImageResource(R.drawable.z_arrow_down);
					}

					@Override
					public void onPulledOk(View pullHeaderView) {
						// Collapses the header first, then reloads page 1 with no filters.
						scroll.stretchBackHeader(0);
						Map map = new HashMap();
						pageNum = 1;
						map.put("page", String.valueOf(pageNum));
						Message msg = new Message();
						msg.obj = map;
						showDataHandler.sendMessage(msg);
					}

					@Override
					public void onPulledEnough(View pullHeaderView) {
						ImageView arrow = (ImageView) pullHeaderView.findViewById(R.id.pull_header_arrow);
						TextView text = (TextView) pullHeaderView.findViewById(R.id.pull_header_text);
						text.setText("松开刷新");
						arrow.setImageResource(R.drawable.z_arrow_up);
						// 执行转向动画
						arrow.startAnimation(reverseRoundAnimation);
					}

					@Override
					public void onPulledBack(View pullHeaderView) {
						ImageView arrow = (ImageView) pullHeaderView.findViewById(R.id.pull_header_arrow);
						TextView text = (TextView) pullHeaderView.findViewById(R.id.pull_header_text);
						text.setText("下拉刷新");
						arrow.setImageResource(R.drawable.z_arrow_down);
						// 执行转向动画
						arrow.startAnimation(reverseRoundAnimation);
					}

				});

		scroll.setOnScrollListener(new PullScrollView.OnScrollListener() {
			@Override
			public void onTop() {
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
				// Does nothing while a page request is in flight.
				if (!requesting) {
					// 如果获取数据不满10条，为最下端
					if (forumList.size() > 0 && forumList.size() < 10) {
						textmore.setText("没有更多数据了");
						vwSpaceBlock.setVisibility(View.VISIBLE);// 用于占空间显示加载更多状态栏；
						progressBar1.setVisibility(View.GONE);
						return;
					}
					// pageNum is raised before the request and is not lowered if the page comes
					// back empty.
					requesting = true;
					pageNum = pageNum + 1;
					Map map = new HashMap();
					map.put("page", String.valueOf(pageNum));
					Message msg = new Message();
					msg.obj = map;
					showAddDataHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Appends one row per post to forumdata, then adds the footer back as the last child. It
	 * builds the same views as loadData, but without the title block, and here the image click tag
	 * sits on the ImageView instead of the whole item. A null list adds nothing, not even the
	 * footer.
	 */
	@SuppressLint("JavascriptInterface")
	public void addMoreData(List list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				View statusView = LayoutInflater.from(this).inflate(R.layout.bbscontent_item, null);
				ViewHolder vHolder = new ViewHolder();
				vHolder.tvTitlelayout = (LinearLayout) statusView.findViewById(R.id.tvItemTitleLayout);
				vHolder.tvItemTitle = (TextView) statusView.findViewById(R.id.tvItemTitle);
				vHolder.itemPortrait = (ImageView) statusView.findViewById(R.id.itemPortrait);
				vHolder.tvnickname = (TextView) statusView.findViewById(R.id.tvnickname);
				vHolder.tvItemDate = (TextView) statusView.findViewById(R.id.tvItemDate);
				vHolder.tvItemLayer = (TextView) statusView.findViewById(R.id.tvItemLayer);
				vHolder.tvContent = (WebView) statusView.findViewById(R.id.tvItemContent);
				vHolder.usergroup = (ImageView) statusView.findViewById(R.id.usergroup);
				vHolder.picitems = (LinearLayout) statusView.findViewById(R.id.images);
				vHolder.appraise = (TextView) statusView.findViewById(R.id.appraise);
				vHolder.rating = (TextView) statusView.findViewById(R.id.rating);
				BBSContent content = (BBSContent) list.get(i);
				// The rating line is shown only when both rater name and score are non-empty.
				if (content.getRatelog_username() != null && !content.getRatelog_username().equals("")
						&& content.getRatelog_score() != null && !content.getRatelog_score().equals("")) {
					String symbol = "";
					try {
						int number = Integer.parseInt(content.getRatelog_score());
						// A score that parses as non-negative gets a "+" prefix; a negative or
						// unparsable score is shown as it stands. Example: "5" becomes "+5" and
						// "-3" stays "-3".
						symbol = number < 0 ? "" : "+";
					} catch (Exception e) {

					}
					vHolder.appraise.setText("此帖已被" + content.getRatelog_username() + ": " + symbol
							+ content.getRatelog_score() + "金币");
					vHolder.appraise.setVisibility(View.VISIBLE);
				}
				if (content.getRatelog_reason() != null && !content.getRatelog_reason().equals("")) {
					vHolder.rating.setText("评分理由: " + content.getRatelog_reason());
					vHolder.rating.setVisibility(View.VISIBLE);
				}
				vHolder.tvnickname.setText(content.getAuthor());
				try {
					// Links the base client does not handle are opened by an ACTION_VIEW intent;
					// returning true always keeps the WebView itself from navigating.
					vHolder.tvContent.setWebViewClient(new BaseWebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if (!super.shouldOverrideUrlLoading(view, url)) {
								Uri uri = Uri.parse(url);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
							}
							return true;
						}
					});
					vHolder.tvContent.setFocusable(false);
					vHolder.tvContent.setWebChromeClient(new WebChromeClient());
					vHolder.tvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					vHolder.tvContent.getSettings().setBuiltInZoomControls(false);
					vHolder.tvContent.getSettings().setAllowFileAccess(false);
					vHolder.tvContent.getSettings().setJavaScriptEnabled(true);
					vHolder.tvContent.getSettings().setPluginState(WebSettings.PluginState.OFF);
					vHolder.tvContent.getSettings().setDefaultFontSize(17);
					// Exposes this activity to page script as "javatojs", so the page can call
					// setImgSrc, the method marked @JavascriptInterface.
					vHolder.tvContent.addJavascriptInterface(this, "javatojs");
					String vString = DataFormatUtil.getInstance().getFromAssets(this, "forumarticle.html");
					// The asset is a template whose {content} placeholder is replaced by the
					// quoted reply, if any, and the post HTML.
					vString = vString.replace("{content}", getHtmlTextWithReplyFromContext(content));
					vHolder.tvContent.loadDataWithBaseURL(null, vString, "text/html", "UTF-8", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// dbdateline is in seconds; appending "000" makes it milliseconds. Example: "12"
				// becomes 12000. A non-numeric value throws NumberFormatException.
				vHolder.tvItemDate.setText(PrettyDateFormat.format(Long.parseLong(content.getDbdateline() + "000"),
						"## HH:mm", "MM-dd HH:mm"));
				// The floor number must parse as an int, or the row build throws.
				vHolder.tvItemLayer.setText(getFloor(Integer.parseInt(content.getNumber())));
				vHolder.resubject = (TextView) statusView.findViewById(R.id.resubject);
				vHolder.resubject.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						reforumsubjectfloor(view);
					}
				});
				// One item view per attachment; each shows the small image while a click opens the
				// large images.
				if (content.getBbsPicAttachmentList() != null && content.getBbsPicAttachmentList().size() != 0) {
					vHolder.picitems.setVisibility(View.VISIBLE);
					for (int j = 0; j < content.getBbsPicAttachmentList().size(); j++) {
						final View items = LayoutInflater.from(getApplicationContext())
								.inflate(R.layout.bbscontent_itembg, null);
						final ImageView img = (ImageView) items.findViewById(R.id.picitem);
						List imageList = new ArrayList();
						List<BBSPicAttachment> piclist = content.getBbsPicAttachmentList();
						for (int k = 0; k < piclist.size(); k++) {
							imageList.add(piclist.get(k).getBig());
						}
						// Every item of a post gets the same array of all large URLs, so the
						// viewer can page through the whole post.
						String[] imgarray = (String[]) imageList.toArray(new String[imageList.size()]);

						final ImageView replacePic = (ImageView) items.findViewById(R.id.rep_pic);
						try {
							BBSPicAttachment picAttachment;
							picAttachment = content.getBbsPicAttachmentList().get(j);
							imageDownloadLocation.download(picAttachment.getSmall(), img,
									new BaseImageDownloader.OnSetBitmapListener() {
								public void onSetBitmap(ImageView imageView, Bitmap bitmap) {
									replacePic.setVisibility(View.GONE);
									ViewGroup.LayoutParams para = imageView.getLayoutParams();
									para.width = picWidth;
									// Height keeps the bitmap's aspect ratio. Example: picWidth
									// 880 and a 400x300 bitmap give 880*300/400 = 660.
									para.height = picWidth * bitmap.getHeight() / bitmap.getWidth();
									imageView.setLayoutParams(para);
									imageView.setImageBitmap(bitmap);
								}
							});
							// The tag carries the clicked large URL and the full list;
							// showImageListener reads it.
							img.setTag(new ImageTag(picAttachment.getBig(), imgarray));
							img.setOnClickListener(showImageListener);
						} catch (Exception e) {
						}
						vHolder.picitems.addView(items);
					}
				}
				// reforumsubjectfloor reads this tag to learn which post is being replied to.
				vHolder.resubject.setTag(content);
				imageDownloader.download(content.getGroupicon(), vHolder.usergroup);
				imageDownloader.download(content.getRealavatar(), vHolder.itemPortrait);
				vHolder.itemPortrait.setTag(content);
				vHolder.itemPortrait.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final BBSContent content = (BBSContent) v.getTag();
						if (mProgressDialog != null && !mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
						// Fetches the author's profile off the main thread and starts
						// UserInfoActivity from doInBackground when the result is non-empty; an
						// empty result gives the network toast.
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(final Void... params) {
								String uid = content.getAuthorid();
								Map getResponse = new HashMap();
								String result = BBSService.getInstance().refreshUserInfo(Integer.parseInt(uid));

								if (TextUtils.isEmpty(result)) {
									return false;
								} else {
									Intent intent = new Intent(BBSContentActivity.this, UserInfoActivity.class);
									intent.putExtra("userdata", result);
									intent.putExtra("realavatar", content.getRealavatar());
									startActivity(intent);
									return true;

								}
							}

							@Override
							protected void onPostExecute(final Boolean result) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (!result) {
									Toast.makeText(BBSContentActivity.this, "你的网络好像不太给力", Toast.LENGTH_SHORT).show();
								}
							}

						}.execute();
					}
				});
				// Inserting at the current child count keeps rows in list order after the rows
				// already shown.
				forumdata.addView(statusView, forumdata.getChildCount());
			}
			forumdata.addView(bbscontnetMore, forumdata.getChildCount());
		}
	}

	private void moreListShow() {
		llBBSMoreList.setVisibility(View.VISIBLE);
		llBBSMoreList.startAnimation(showAnimation);
	}

	/**
	 * The hide animation starts before the view is set to GONE.
	 */
	private void moreListHide() {
		if (llBBSMoreList.getVisibility() == View.VISIBLE) {
			llBBSMoreList.startAnimation(hideAnimation);
			llBBSMoreList.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the share dialog: which is the index into the items set in onClickShare. 0 goes to
	 * the text-only share, 1 to shareToWeixinFriends and 2 to shareToWeixin, each using the first
	 * post's subject and message.
	 */
	public void onClick(DialogInterface dialog, int which) {
		Resources res = this.getResources();
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
		} catch (Exception e) {
		}
		BBSContent content = (BBSContent) forumList.get(0);
		String title = content.getSubject();
		String summary = content.getMessage();
		String url = "http://bbs.forum.example/mapiv2/2.2/share.php?m=thread&tid=" + tid + "&userid="
				+ UserManager.sharedUserManager(getApplicationContext()).getUid() + "&userid="
				+ UserManager.sharedUserManager(getApplicationContext()).getUid();
		String picPath = null;
		// Uses the cached file of the first attachment's small image as the picture path; the
		// attachment list must be non-null here.
		if (content.getBbsPicAttachmentList().size() > 0) {
			FileCache fc = new FileCacheTemp(BBSContentActivity.this);
			picPath = fc.getFromFileCache(content.getBbsPicAttachmentList().get(0).getSmall())
					.getAbsolutePath();
		}
		switch (which) {
		case 0:
			StringBuffer sb = new StringBuffer("#掌上烟台# ");
			sb.append(title);
			// Keeps title plus summary near 100 chars. Example: a 20-char title and a 150-char
			// summary give 150 > 80, so the first 79 summary chars and "..." are appended.
			if (summary.length() > 100 - title.length()) {
				sb.append(summary.substring(0, 100 - title.length() - 1)).append("...");
			} else {
				sb.append(summary);
			}

			String str = StringUtil.html2Text(sb.toString());
			str += " 详情点击：" + url;
			sharedToSinaWeblog(this, str, picPath);
			break;
		case 1:
			// Html.fromHtml strips the post markup to plain text for the share description.
			shareToWeixinFriends(this, Html.fromHtml(summary).toString(), url, title, bmp);
			break;
		case 2:
			shareToWeixin(this, Html.fromHtml(summary).toString(), url, title, bmp);
			break;
		}
	}

	public void closejinbishow(View targer) {
		View view = findViewById(R.id.jinbishow);
		int h = view.getHeight();
		// Slides the scroll view from the banner's old height back to 0, so the content moves up
		// into the space the banner leaves.
		Animation animation = new TranslateAnimation(0.0F, 0.0F, h, 0.0F);
		animation.setDuration(200);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		view.setVisibility(View.GONE);
		scroll.startAnimation(animation);
	}

	/**
	 * The item order here fixes the which values read in onClick(DialogInterface, int).
	 */
	public void onClickShare(View view) {
		moreListHide();
		new AlertDialog.Builder(this).setTitle("分享")
				.setItems(new String[] { "新浪微博", "微信朋友圈", "微信好友" }, this).create().show();
	}

	/**
	 * 新浪微博分享，只分享文字
	 * 
	 * @param context
	 * @param desc
	 * @param filePath
	 */
	public void sharedToSinaWeblog(Context context, String desc, String filePath) {
		// filePath is not passed on; only the text is shared.
		DataAnalysis.onEvent(this, "35forumShareToSinaWeibo");
		shareToSinaWeiBo(desc, null);

	}

	/**
	 * Wraps a non-empty quoted reply in repmessage/repcontent divs followed by two line breaks,
	 * then adds the post message in its own div.
	 */
	private String getHtmlTextWithReplyFromContext(BBSContent content) {
		String repMessage = content.getRepMessage();
		StringBuffer textContent = new StringBuffer();
		if (!TextUtils.isEmpty(repMessage)) {
			textContent.append("<div class=\"repmessage\">")
					.append("<div class=\"repcontent\">" + content.getRepMessage() + "</div>")
					.append("<div  style='width:100%;' align='right'></div></div><br>").append("<br>");
		}
		textContent.append("<div>" + content.getMessage() + "</div>");

		return textContent.toString();
	}

	/**
	 * Rebuilds all rows from forumList. Row 0 also fills the title block and the share fields when
	 * it has a subject. A footer marks the end when fewer than 10 posts are loaded, and the list
	 * scrolls back to the top. A null forumList leaves the screen unchanged.
	 */
	@SuppressLint("JavascriptInterface")
	public void loadData() {
		if (forumList != null) {
			try {
				// Clears the old rows before rebuilding; failures here are ignored.
				forumdata.removeAllViews();
				scroll.removeAllViews();
			} catch (Exception e) {
			}

			for (int i = 0; i < forumList.size(); i++) {
				View statusView = LayoutInflater.from(this).inflate(R.layout.bbscontent_item, null);// 每个条目用此显示；

				ViewHolder vHolder = new ViewHolder();
				vHolder.tvTitlelayout = (LinearLayout) statusView.findViewById(R.id.tvItemTitleLayout);
				vHolder.tvItemTitle = (TextView) statusView.findViewById(R.id.tvItemTitle);
				vHolder.tvItemTitleBoardName = (TextView) statusView.findViewById(R.id.tvItemTitleBoardName);
				vHolder.tvItemTitleDateTime = (TextView) statusView.findViewById(R.id.tvItemTitleDateTime);
				vHolder.tvItemTitleRepliesCount = (TextView) statusView.findViewById(R.id.tvItemTitleRepliesCount);
				vHolder.itemPortrait = (ImageView) statusView.findViewById(R.id.itemPortrait);
				vHolder.tvnickname = (TextView) statusView.findViewById(R.id.tvnickname);
				vHolder.tvItemDate = (TextView) statusView.findViewById(R.id.tvItemDate);
				vHolder.tvItemLayer = (TextView) statusView.findViewById(R.id.tvItemLayer);
				vHolder.tvContent = (WebView) statusView.findViewById(R.id.tvItemContent);
				vHolder.usergroup = (ImageView) statusView.findViewById(R.id.usergroup);
				vHolder.picitems = (LinearLayout) statusView.findViewById(R.id.images);
				vHolder.resubject = (TextView) statusView.findViewById(R.id.resubject);

				vHolder.appraise = (TextView) statusView.findViewById(R.id.appraise);
				vHolder.rating = (TextView) statusView.findViewById(R.id.rating);

				vHolder.tvContent.setWebViewClient(new BaseWebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (!super.shouldOverrideUrlLoading(view, url)) {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
						}
						return true;
					}
				});

				BBSContent content = (BBSContent) forumList.get(i);

				if (i == 0) {
					if (content.getSubject() != null && !content.getSubject().equals("")) {

						vHolder.tvTitlelayout.setVisibility(View.VISIBLE);
						vHolder.tvItemTitleBoardName.setText(content.getForumname());
						vHolder.tvItemTitle.setText("");
						// Pin and highlight state come from the launching intent, not from the
						// loaded post.
						int displayOrder = getIntent().getIntExtra("displayOrder", 0);
						boolean isHighLight = getIntent().getBooleanExtra("isHighLight", false);
						// 置顶和加精图标，src 为图片资源 id
						if (displayOrder == 1 || displayOrder == 3) {
							// Only one icon is prepended: the pin icon for displayOrder 1 or 3, or
							// else the highlight icon. Each src is parsed by imageGetter as a
							// drawable id.
							vHolder.tvItemTitle.append(Html.fromHtml("<img src='2130837935'/>",
									imageGetter, null));

						} else if (isHighLight) {
							vHolder.tvItemTitle.append(Html.fromHtml("<img src='2130837580'/>",
									imageGetter, null));
						}

						vHolder.tvItemTitle.append(content.getSubject());
						// The subject doubles as fname for the reply and login intents.
						fname = content.getSubject();

						vHolder.tvItemTitleRepliesCount.setText(content.getReplies());
						vHolder.tvItemTitleDateTime.setText(PrettyDateFormat
								.format(Long.parseLong(content.getDbdateline() + "000"), "## HH:mm", "MM-dd HH:mm"));

						// These fields feed the complete*Success callbacks, so they hold values
						// only after a first post with a subject has been shown.
						assignShare = content.getAssignShare();
						shareSinaWeibo = content.getShareSinaWeibo();
						shareWeiXinFriends = content.getShareWeiXinFriends();
						shareWeiXinFriendCircle = content.getShareWeiXinFriendCircle();
						shareTid = content.getTid();
						shareTitle = content.getSubject();
						if (assignShare == 1) {
							findViewById(R.id.jinbishow).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.jinbishow).setVisibility(View.GONE);
						}
					}
				}

				if (content.getRatelog_username() != null && !content.getRatelog_username().equals("")
						&& content.getRatelog_score() != null && !content.getRatelog_score().equals("")) {

					String symbol = "";
					try {
						int number = Integer.parseInt(content.getRatelog_score());
						symbol = number < 0 ? "" : "+";
					} catch (Exception e) {

					}
					vHolder.appraise.setText("此帖已被" + content.getRatelog_username() + ": " + symbol
							+ content.getRatelog_score() + "金币");
					vHolder.appraise.setVisibility(View.VISIBLE);
				}
				if (content.getRatelog_reason() != null && !content.getRatelog_reason().equals("")) {
					vHolder.rating.setText("评分理由: " + content.getRatelog_reason());
					vHolder.rating.setVisibility(View.VISIBLE);
				}

				vHolder.tvnickname.setText(content.getAuthor());

				try {

					vHolder.tvContent.setFocusable(false);
					vHolder.tvContent.setWebChromeClient(new WebChromeClient());
					vHolder.tvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					vHolder.tvContent.getSettings().setBuiltInZoomControls(false);
					vHolder.tvContent.getSettings().setAllowFileAccess(false);
					vHolder.tvContent.getSettings().setJavaScriptEnabled(true);
					vHolder.tvContent.getSettings().setPluginState(WebSettings.PluginState.OFF);
					vHolder.tvContent.getSettings().setDefaultFontSize(17);
					vHolder.tvContent.addJavascriptInterface(this, "javatojs");

					// Only the full rebuild turns on overview mode; addMoreData leaves it off.
					vHolder.tvContent.getSettings().setLoadWithOverviewMode(true);

					String vString = DataFormatUtil.getInstance().getFromAssets(this, "forumarticle.html");
					vString = vString.replace("{content}", getHtmlTextWithReplyFromContext(content));
					vHolder.tvContent.loadDataWithBaseURL(null, vString, "text/html", "UTF-8", null);

				} catch (Exception e) {
					e.printStackTrace();
				}

				vHolder.tvItemDate.setText(PrettyDateFormat.format(Long.parseLong(content.getDbdateline() + "000"),
						"## HH:mm", "MM-dd HH:mm"));

				vHolder.tvItemLayer.setText(getFloor(Integer.parseInt(content.getNumber())));

				vHolder.resubject.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						reforumsubjectfloor(view);
					}
				});
				/** 加载图片列表 */

				if (content.getBbsPicAttachmentList() != null && content.getBbsPicAttachmentList().size() != 0) {
					vHolder.picitems.setVisibility(View.VISIBLE);
					for (int j = 0; j < content.getBbsPicAttachmentList().size(); j++) {
						final View items = LayoutInflater.from(getApplicationContext())
								.inflate(R.layout.bbscontent_itembg, null);
						final ImageView img = (ImageView) items.findViewById(R.id.picitem);
						ImageView replacePic = (ImageView) items.findViewById(R.id.rep_pic);

						List imageList = new ArrayList();
						List<BBSPicAttachment> list = content.getBbsPicAttachmentList();
						for (int k = 0; k < list.size(); k++) {
							imageList.add(list.get(k).getBig());
						}
						final String[] imgarray = (String[]) imageList.toArray(new String[imageList.size()]);
						try {
							BBSPicAttachment picAttachment;
							picAttachment = content.getBbsPicAttachmentList().get(j);
							imageDownloadLocation.download(picAttachment.getSmall(), img,
									new BaseImageDownloader.OnSetBitmapListener() {
								public void onSetBitmap(ImageView imageView, Bitmap bitmap) {
									replacePic.setVisibility(View.GONE);
									ViewGroup.LayoutParams para = imageView.getLayoutParams();
									para.width = picWidth;
									para.height = picWidth * bitmap.getHeight() / bitmap.getWidth();
									imageView.setLayoutParams(para);
									imageView.setImageBitmap(bitmap);
								}
							});
							// Here the whole item view carries the tag and the click listener.
							items.setTag(new ImageTag(picAttachment.getBig(), imgarray));
							items.setOnClickListener(showImageListener);
						} catch (Exception e) {
						}
						vHolder.picitems.addView(items);
						vHolder.resubject.setTag(content.getNumber());
					}
				}
				// Replaces the floor-number tag set in the loop above with the BBSContent that
				// reforumsubjectfloor expects.
				vHolder.resubject.setTag(content);
				imageDownloader.download(content.getGroupicon(), vHolder.usergroup);
				imageDownloader.download(content.getRealavatar(), vHolder.itemPortrait);
				vHolder.itemPortrait.setTag(content);
				vHolder.itemPortrait.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final BBSContent content = (BBSContent) v.getTag();
						if (mProgressDialog != null && !mProgressDialog.isShowing()) {
							mProgressDialog.show();
						}
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(final Void... params) {
								String uid = content.getAuthorid();
								Map getResponse = new HashMap();
								String result = BBSService.getInstance().refreshUserInfo(Integer.parseInt(uid));

								if (TextUtils.isEmpty(result)) {
									return false;
								} else {
									Intent intent = new Intent(BBSContentActivity.this, UserInfoActivity.class);
									intent.putExtra("userdata", result);
									intent.putExtra("realavatar", content.getRealavatar());
									startActivity(intent);
									return true;

								}
							}

							@Override
							protected void onPostExecute(final Boolean result) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (!result) {
									Toast.makeText(BBSContentActivity.this, "你的网络好像不太给力", Toast.LENGTH_SHORT).show();
								}
							}

						}.execute();
					}
				});
				// Rows are inserted by index i, which matches list order because the container was
				// emptied first.
				forumdata.addView(statusView, i);

			}
			// Fewer than 10 posts switches the footer to its end state; otherwise it keeps the
			// loading text set by showDataHandler.
			if (forumList.size() < 10) {
				textmore.setText("没有更多数据了");
				vwSpaceBlock.setVisibility(View.VISIBLE);// 用于占空间显示加载更多状态栏；
				progressBar1.setVisibility(View.GONE);
			}
			forumdata.addView(bbscontnetMore);
			// The rebuilt container is added to llContent, inside the pull scroll view.
			llContent.addView(forumdata);
			scroll.scrollTo(0, 0);
		}
	}

	/**
	 * Only a local grouping of view lookups while a row is built; it is never stored as a view
	 * tag.
	 */
	public class ViewHolder {
		// 标题栏
		public LinearLayout tvTitlelayout;// 头部布局
		public TextView tvItemTitle;
		public TextView tvItemTitleBoardName;// 版块名
		public TextView tvItemTitleDateTime;// 时间
		public TextView tvItemTitleRepliesCount;// 浏览和回复数

		// 用户栏
		public ImageView itemPortrait;
		public TextView tvnickname;
		public TextView tvItemDate;
		public TextView tvItemLayer;
		public WebView tvContent;
		public ImageView usergroup;
		public LinearLayout picitems;

		// 引用
		public TextView resubject;
		public TextView appraise;
		public TextView rating;

	}

	/**
	 * 图片点击监听
	 */
	View.OnClickListener showImageListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Expects an ImageTag on the clicked view; any other tag throws ClassCastException.
			ImageTag tag = (ImageTag) view.getTag();
			setImgSrc(tag.getImage(), tag.getImages());
		}

	};

	/**
	 * Floor 1 is the thread starter. Example: 1 gives "楼主" and 5 gives "5楼".
	 */
	private String getFloor(final int i) {
		String floor = "";
		if (i == 1) {
			floor = "楼主";
		} else {
			floor = String.valueOf(i) + "楼";
		}
		return floor;
	}

	/**
	 * Reached from image clicks and from page script through "javatojs"; it shows the progress
	 * dialog and opens ImageViewShow at the clicked image's index.
	 */
	@JavascriptInterface
	public void setImgSrc(final String image, final String[] images) {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// The index and the intent are built on the background thread; the dialog is
				// dismissed in onPostExecute.
				int id = getImgId(image, images);

				Intent intent = new Intent(BBSContentActivity.this, ImageViewShow.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", id);
				bundle.putStringArray("imgSrc", images);
				intent.putExtras(bundle);
				startActivity(intent);
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
				}

			}
		}.execute();
	}

	/**
	 * Returns the index of the first case-insensitive match, or 0 when nothing matches. Example:
	 * "B" in {"a","b"} gives 1.
	 */
	public int getImgId(String image, String[] images) {
		int id = 0;
		for (int i = 0; i < images.length; i++) {
			if (image.equalsIgnoreCase(images[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * Click tag for post images: the large URL that was tapped and every large URL of the same
	 * post.
	 */
	public class ImageTag implements Serializable {

		public ImageTag(String image, String[] images) {
			super();
			this.image = image;
			this.images = images;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String[] getImages() {
			return images;
		}

		public void setImages(String[] images) {
			this.images = images;
		}

		public String image;
		public String[] images;
	}

	/**
	 * Paging path: merges the new page number into the existing sendDataParam, fetches in the
	 * background, and on success appends to forumList and calls addMoreData. An empty or null
	 * result switches the footer to its end state.
	 */
	private Handler showAddDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Map dataMap = (Map) msg.obj;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {
					// Writes into the shared map, so earlier filters such as authorid or ordertype
					// stay in effect.
					sendDataParam.put("tid", tid);
					if (dataMap != null) {
						sendDataParam.putAll(dataMap);
					}

					// The "gsm" flag is added only when not on Wi-Fi, and it stays in the map
					// until a full reload replaces it.
					if (!NetUtil.isWIFI(BBSContentActivity.this)) {
						sendDataParam.put("gsm", "true");
					}
					bbsContentList = BBSService.getInstance().getDataContent(sendDataParam);
					return null;
				}

				@Override
				protected void onPostExecute(final Void result) {
					// Cleared before the result is checked, so the next bottom scroll can request
					// again even after a failure.
					requesting = false;
					if (bbsContentList != null && bbsContentList.size() > 0) {
						// The footer is taken out so addMoreData can append rows and put it back
						// last.
						forumdata.removeView(bbscontnetMore);
						forumList.addAll(bbsContentList);
						addMoreData(bbsContentList);
					} else {
						textmore.setText("没有更多数据了");
						progressBar1.setVisibility(View.GONE);
						vwSpaceBlock.setVisibility(View.VISIBLE);
					}
					try {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} catch (IllegalStateException e) {
					} catch (NullPointerException e) {
					}
				}
			}.execute();

		}
	};

	/**
	 * Posted from onPause; it closes the progress dialog only when it is showing.
	 */
	private Runnable dismissAction = new Runnable() {
		public void run() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Full reload path: shows progress, builds a fresh sendDataParam from tid plus the message's
	 * map and fetches in the background. A non-empty result replaces forumList and rebuilds
	 * through loadData. An empty result keeps the current rows, sets the footer to its end state
	 * and shows a toast.
	 */
	private Handler showDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			final Map dataMap = (Map) msg.obj;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {
					// A new map drops every earlier filter, page and "gsm" flag.
					sendDataParam = new HashMap();
					sendDataParam.put("tid", tid);
					if (dataMap != null) {
						sendDataParam.putAll(dataMap);
					}
					bbsContentList = BBSService.getInstance().getDataContent(sendDataParam);
					return null;
				}

				@Override
				protected void onPostExecute(final Void result) {
					if (bbsContentList != null && bbsContentList.size() > 0) {

						progressBar1.setVisibility(View.VISIBLE);
						textmore.setText("正在加载数据");
						forumdata.removeView(bbscontnetMore);
						// forumList now refers to the fetched list itself, so later pages are
						// appended into it.
						forumList = bbsContentList;
						loadData();

					} else {
						progressBar1.setVisibility(View.GONE);
						textmore.setText("没有更多数据了");
						vwSpaceBlock.setVisibility(View.VISIBLE);
						// The toast is shown by posting to a separate handler.
						showHasNoMoreDataHandler.sendEmptyMessage(0);
					}
					try {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} catch (IllegalStateException e) {
					} catch (NullPointerException e) {
					}
				}
			}.execute();
		}
	};

	/** 无数据提示 */
	private final Handler showHasNoMoreDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shown when a full reload returns no posts.
			Toast.makeText(BBSContentActivity.this, "没有更多的数据了", Toast.LENGTH_SHORT).show();
		}
	};

	/** 请求超时,无数据提示 */
	private final Handler showNodataInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows the timeout text when a message reaches this handler.
			Toast.makeText(BBSContentActivity.this, "请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Posted once from onCreate after 100 ms; it draws whatever forumList holds at that time.
	 */
	public Handler LoadDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadData();

		}
	};

	/**
	 * Reloads page 1, filtered to the first post's author while checked and unfiltered when
	 * unchecked. It reads forumList.get(0), so a post must already be loaded.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		DataAnalysis.onEvent(this, "35forumContentOnlyFloor");
		BBSContent content = (BBSContent) forumList.get(0);
		String authorid = content.getAuthorid();
		pageNum = 1;
		Map map = new HashMap();
		map.put("page", String.valueOf(pageNum));
		if (isChecked) {
			map.put("authorid", authorid);
		}

		Message msg = new Message();
		msg.obj = map;
		showDataHandler.sendMessage(msg);
		moreListHide();
	}

	/**
	 * Credits a completed share to the channel used in shareToWeixin. A thread with assignShare 1
	 * sends tid, title and that channel's share string; otherwise a default DTO tagged as coming
	 * from the forum is used.
	 */
	protected void completeWeixinSuccess(boolean t, int CODE) {

		SendCreditsManager.SendTypeDto sendTypeDto;
		if (assignShare == 1) {
			sendTypeDto = new SendCreditsManager.SendTypeDoubleDto(SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					shareTid, shareTitle, shareWeiXinFriends);
		} else {
			sendTypeDto = new SendCreditsManager.SendTypeDefaultDto(SendCreditsManager.SendCreditsTo.SEND_WEIXIN,
					SendCreditsManager.SendCreditsFrom.SEND_BBS);
		}

		SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService, sendTypeDto);
	}

	/**
	 * Same rule as completeWeixinSuccess, for the channel used in shareToWeixinFriends, with the
	 * shareWeiXinFriendCircle string.
	 */
	protected void completeWeixinFriendsSuccess(boolean t, int CODE) {
		SendCreditsManager.SendTypeDto sendTypeDto;
		if (assignShare == 1) {
			sendTypeDto = new SendCreditsManager.SendTypeDoubleDto(SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					shareTid, shareTitle, shareWeiXinFriendCircle);
		} else {
			sendTypeDto = new SendCreditsManager.SendTypeDefaultDto(SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
					SendCreditsManager.SendCreditsFrom.SEND_BBS);
		}

		SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService, sendTypeDto);
	}

	/**
	 * Same rule for the text-only share path, with the shareSinaWeibo string.
	 */
	protected void completeSinaWeiBoSuccess(boolean t, int CODE) {

		SendCreditsManager.SendTypeDto sendTypeDto;
		if (assignShare == 1) {
			sendTypeDto = new SendCreditsManager.SendTypeDoubleDto(SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
					shareTid, shareTitle, shareSinaWeibo);
		} else {
			sendTypeDto = new SendCreditsManager.SendTypeDefaultDto(SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO,
					SendCreditsManager.SendCreditsFrom.SEND_BBS);
		}

		SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService, sendTypeDto);
	}

}// End Activity
