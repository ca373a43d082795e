/*
 * Shows a paged list of threads for one forum id, fetching each page on a worker thread and
 * handing the result to the UI thread through a Handler that calls refresh. requestBBSList records
 * a request mode before starting the thread, and refresh reads that mode to either replace the
 * list with page 1 or append a further page. The scroll listener installed by showBBSList asks for
 * the next page when the bottom is reached and no request is pending, so mRequestMode also acts as
 * a guard against overlapping loads. Tapping a row loads its content in the background, opens the
 * content screen and marks the row as read. A drop-down menu chooses between plain refresh and two
 * orderings, sent as filter and orderby parameters.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSListDto;
import com.velreto.dto.BBSSectionDataDto;
import com.velreto.imageviewloader.ImageDownloadFinishListener;
import com.velreto.service.BBSService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.UserManager;
import com.velreto.util.NetUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.PullListView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBSListActivity extends NightModeActivity {
	/**
	 * Selects which filter/orderby pair putOrderBy adds to a request.
	 */
	private static final int LIST_SHOW_STYLE_LASTPOST = 0;
	private static final int LIST_SHOW_STYLE_DATELINE = 1;
	/**
	 * Values of mRequestMode: the kind of request in flight. refresh uses it to decide how to
	 * merge a result, and only NONE lets scrolling start another page load.
	 */
	private static final int REQUEST_MODE_NONE = 0;
	private static final int REQUEST_MODE_LOAD_MORE = 1;
	private static final int REQUEST_MODE_REFRESH = 2;

	private PullListView plvAllStatus;
	private BBSListAdapter adapter;
	private BBSListDto mBBSList;
	private String fid;
	private boolean isQueryingContent;
	private Intent mIntent;
	private int mFirstPosition;
	private int mLastPosition;
	/**
	 * Whether load-more requests carry the ordering parameters. The two sort actions set it true
	 * and the refresh actions set it false, so appended pages use the same order as page 1.
	 */
	private boolean isOrder;
	private Handler handler;
	private ProgressBar pbFooterBar;
	private TextView tvFooterText;
	private View mFooterView;
	private View mHeader;
	private Html.ImageGetter imageGetter;
	private int mRequestMode;
	/**
	 * Page number last merged into the list; the next automatic load asks for currentPage + 1.
	 */
	private int currentPage;
	private int listShowStyle;

	private TextView tvForumTitle;
	private LinearLayout llBBSMoreList;
	private Button btnForumMore;
	private Animation showAnimation;
	private Animation hideAnimation;
	private boolean canHide = false;
	/**
	 * Static so another screen can set it; onResume then reloads page 1 and clears it.
	 */
	public static boolean needRefresh;

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_list);

		mIntent = getIntent();
		isOrder = false;
		needRefresh = false;

		// The analytics event below is logged with the raw extra, before the empty-id default is
		// applied.
		fid = mIntent.getStringExtra("fid");

		DataAnalysis.onEvent(this, "35forum", fid);
		if (TextUtils.isEmpty(fid)) {
			fid = "42";
		}

		// Created on the UI thread, so handleMessage runs there; worker threads send a BBSListDto
		// as msg.obj, and refresh treats a null one as an error.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				refresh(msg.obj);
			}
		};
		// A list passed in by the caller is shown at once, and onResume then skips its first fetch
		// because mBBSList is no longer null.
		mBBSList = (BBSListDto) mIntent.getSerializableExtra("bbslist");
		currentPage = 1;
		isQueryingContent = false;

		// The img src in row titles is a decimal drawable resource id. Bounds are set to the
		// intrinsic size because a drawable with empty bounds takes up no space in the text.
		imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				int id = Integer.parseInt(source);
				Drawable drawable = getResources().getDrawable(id);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				return drawable;
			}
		};
		mRequestMode = REQUEST_MODE_NONE;
		listShowStyle = LIST_SHOW_STYLE_LASTPOST;
		mIntent = getIntent();
		// 设置显示动画
		showAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		showAnimation.setDuration(200);

		// 设置隐藏动画
		hideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1);
		hideAnimation.setDuration(200);
		// findView has to run first: it assigns plvAllStatus, which the footer code below uses.
		findView();
        mFooterView = getLayoutInflater().inflate(
                R.layout.bbs_requesting_more_item, null);
		pbFooterBar = (ProgressBar) mFooterView.findViewById(R.id.progressBar);
		tvFooterText = (TextView) mFooterView.findViewById(R.id.textView);
		// The footer goes inside a wrapper layout, so hiding mFooterView shrinks the footer area
		// while the wrapper stays attached to the list.
		LinearLayout footerLayout = new LinearLayout(this);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.gravity = Gravity.CENTER;
		mFooterView.setLayoutParams(llParams);
		footerLayout.addView(mFooterView);
		mFooterView.setVisibility(View.GONE);
		plvAllStatus.addFooterView(footerLayout);
		// showBBSList dereferences mBBSList, so it is only called once a list exists.
		if (mBBSList != null) {
			showBBSList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// needRefresh wins. Otherwise a fetch only happens when nothing is shown yet, so coming
		// back from another screen keeps the loaded pages and scroll position.
		if (needRefresh) {
			this.requestBBSList(1, REQUEST_MODE_REFRESH, false);
			needRefresh = false;
		} else {
			if (mBBSList == null) {
				this.requestBBSList(1, REQUEST_MODE_REFRESH, false);
			}
		}
	}

	/**
	 * Changes the given map and returns it. A style other than the two constants adds nothing.
	 */
	private Map<String, String> putOrderBy(Map<String, String> map) {
		switch (listShowStyle) {
		case LIST_SHOW_STYLE_LASTPOST:
			map.put("filter", "lastpost");
			map.put("orderby", "lastpost");
			break;
		case LIST_SHOW_STYLE_DATELINE:
			map.put("filter", "author");
			map.put("orderby", "dateline");
			break;
		}
		return map;
	}

	/**
	 * Toggles the drop-down menu. Any visibility other than VISIBLE or GONE is left as it is.
	 */
	public void onForumMoreClick(View view) {
		switch (llBBSMoreList.getVisibility()) {
		case View.VISIBLE:
			moreListHide();
			break;
		case View.GONE:
			moreListShow();
			break;
		}
	}

	private void moreListShow() {
		// The menu is made visible before its animation starts, so the slide-in can be seen.
		llBBSMoreList.setVisibility(View.VISIBLE);
		llBBSMoreList.startAnimation(showAnimation);
	}

	private void moreListHide() {
		llBBSMoreList.startAnimation(hideAnimation);
		llBBSMoreList.setVisibility(View.GONE);
	}

	public void onClickRefresh(View view) {
		// Calling the toggle first closes the menu when it is open. Refresh sends no ordering, and
		// isOrder=false keeps later pages unordered too.
		onForumMoreClick(btnForumMore);
		isOrder = false;
		requestBBSList(1, REQUEST_MODE_REFRESH, false);
		DataAnalysis.onEvent(this, "35forumRefresh");
	}
	
	public void onClickLastPost(View view) {
		onForumMoreClick(btnForumMore);
		// DATELINE style sends filter=author and orderby=dateline, so threads are ordered by their
		// creation time.
		listShowStyle = LIST_SHOW_STYLE_DATELINE;
		isOrder = true;
		requestBBSList(1, REQUEST_MODE_REFRESH, true);
		DataAnalysis.onEvent(this, "35forumLastPost");
	}
	
	public void onClickLastReplie(View view) {
		onForumMoreClick(btnForumMore);
		isOrder = true;
		// LASTPOST style orders by the time of the latest post in each thread.
		listShowStyle = LIST_SHOW_STYLE_LASTPOST;
		requestBBSList(1, REQUEST_MODE_REFRESH, true);
		DataAnalysis.onEvent(this, "35forumNewReply");
	}
	
	
	public void onToTopClick(View view) {
		// The delayed setSelection(0) jumps straight to the top after 200 ms, in case the smooth
		// scroll has not arrived there yet.
		plvAllStatus.smoothScrollToPosition(0);
		plvAllStatus.postDelayed(new Runnable() {
			public void run() {
				plvAllStatus.setSelection(0);
			}
		}, 200);
	}

	public void sendpost(View view) {
		// A non-null, non-empty user name counts as logged in. Otherwise the login screen gets the
		// same fid and fname plus a type extra.
		if (UserManager.sharedUserManager(getApplicationContext()).getUserName() != null
				&& !UserManager.sharedUserManager(getApplicationContext())
						.getUserName().equals("")) {
			Intent sendIntent = new Intent(this,
					BBSSendPostContentActivity.class);
			sendIntent.putExtra("fid", fid);
			sendIntent.putExtra("fname", tvForumTitle.getText().toString());
			startActivityForResult(sendIntent, 0);
		} else {
			userLogin();
		}
	}

	public void userLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("fname", tvForumTitle.getText().toString());
		intent.putExtra("type", "newSubject");
		startActivityForResult(intent, 0);
	}

	private void initPullListView() {
		// Turns the arrow from -180° to 0° about its centre; it plays each time the pull crosses
		// the threshold in either direction.
		Animation roundAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		roundAnimation.setDuration(200);
		mHeader = getLayoutInflater().inflate(R.layout.bbs_list_pull_header,
				null);

		// Pull threshold is one eighth of the display height, e.g. 100 px on an 800 px tall
		// screen.
		plvAllStatus.setPullHeaderView(mHeader, getWindowManager()
				.getDefaultDisplay().getHeight() / 8,
				new PullListView.OnPullListener() {
					public void onResetView(View v) {
						ImageView ivArrow = (ImageView) v
								.findViewById(R.id.pull_header_arrow);
						TextView tvText = (TextView) v
								.findViewById(R.id.pull_header_text);
						ProgressBar pbWait = (ProgressBar) v
								.findViewById(R.id.pull_header_progressBar);
						ivArrow.setVisibility(View.VISIBLE);
						pbWait.setVisibility(View.GONE);
						tvText.setText("下拉刷新");
						ivArrow.setImageResource(R.drawable.z_arrow_down);
					}

					public void onPulledOk(View v) {
						plvAllStatus.stretchBackHeader(0);
						// A finished pull does a plain refresh of page 1 and drops any ordering.
						isOrder = false;
						requestBBSList(1, REQUEST_MODE_REFRESH, false);
					}

					public void onPulledEnough(View v) {
						ImageView ivArrow = (ImageView) v
								.findViewById(R.id.pull_header_arrow);
						TextView tvText = (TextView) v
								.findViewById(R.id.pull_header_text);
						tvText.setText("松开刷新");
						ivArrow.setImageResource(R.drawable.z_arrow_up);
						ivArrow.startAnimation(roundAnimation);
					}

					public void onPulledBack(View v) {
						ImageView ivArrow = (ImageView) v
								.findViewById(R.id.pull_header_arrow);
						TextView tvText = (TextView) v
								.findViewById(R.id.pull_header_text);
						tvText.setText("下拉刷新");
						ivArrow.setImageResource(R.drawable.z_arrow_down);
						ivArrow.startAnimation(roundAnimation);
					}
				});
		plvAllStatus.setHeaderDividersEnabled(false);
	}

	private void findView() {
		plvAllStatus = (PullListView) findViewById(R.id.pullListView_forum_list);
		View viewTitle = findViewById(R.id.freelook_title);
		initPullListView();
		plvAllStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// getView tags each data row with its BBSSectionDataDto. Views without a tag, such
				// as the footer wrapper, are ignored.
				if (view.getTag() != null) {
					// While this is true, showBBSList leaves mProgressDialog open for the content
					// fetch.
					isQueryingContent = true;
					final BBSSectionDataDto dto = (BBSSectionDataDto) view
							.getTag();
					if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							Map<String, String> content = new HashMap<String, String>();
							content.put("tid", String.valueOf(dto.getTid()));
							// On a non-WiFi connection gsm=true is added to the request.
							if (!NetUtil.isWIFI(BBSListActivity.this)) {
								content.put("gsm", "true");
							}
							List<Map<String, String>> list = BBSService
									.getInstance().getDataContent(content);
							Boolean opened = false;
							// Only a non-empty content list counts as success; otherwise
							// onPostExecute shows a network toast.
							if (list.size() > 0) {
								Intent it = new Intent(BBSListActivity.this,
										BBSContentActivity.class);
								it.putExtra("fid", String.valueOf(fid));
								it.putExtra("tid", String.valueOf(dto.getTid()));
								it.putExtra("dataList",
										(Serializable) list);
								it.putExtra("publicName", tvForumTitle.getText());
								it.putExtra("replies", dto.getReplies());
								it.putExtra("displayOrder",
										dto.getDisplayOrder());
								it.putExtra("isHighLight", dto.isHighLight());
								BBSListActivity.this.startActivity(it);
								// position - 1 converts the list position to a data index,
								// allowing for one header row ahead of the data.
								mBBSList.gettList().get(position - 1)
										.setHasWatched(true);
								opened = true;
							}
							return opened;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							if (result) {
								TextView tvTitle = (TextView) view
										.findViewById(R.id.textView_subject);
								// Uses the same grey that getView gives rows marked as watched, so
								// the row looks read at once without a rebind.
								tvTitle.setTextColor(Color.rgb(0x78, 0x78, 0x78));
							} else {
								Toast.makeText(BBSListActivity.this,
										"你的网络不太给力", Toast.LENGTH_SHORT).show();
							}
							isQueryingContent = false;
						}
					}.execute((Void) null);
				}
			}
		});

		// Returns false, so the list still scrolls normally. Any touch on the list also closes the
		// drop-down menu if it is open.
		plvAllStatus.setOnTouchListener(new View.OnTouchListener() {
			float mMotionY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final float y = event.getY();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mMotionY = y;
					break;
				case MotionEvent.ACTION_MOVE:
					final float dy = y - mMotionY;
					if (Math.abs(dy) > 1) {
						if (dy < 0
								&& true) {

						} 
					}
					break;
				}
				if (llBBSMoreList.getVisibility() == View.VISIBLE) {
					moreListHide();
				}
				return false;
			}
		});

		btnForumMore = (Button) viewTitle.findViewById(R.id.button_forum_more);
		btnForumMore.setVisibility(View.VISIBLE);
		tvForumTitle = (TextView) viewTitle.findViewById(R.id.tvItemTitle);
		tvForumTitle.setText("掌上烟台论坛");
		llBBSMoreList = (LinearLayout) findViewById(R.id.linearLayout_bbsListMore);
	}

	private void requestBBSList(int page, int requestMode, boolean needOrderBy) {
		// The mode is stored before the thread starts so refresh sees it when the result arrives.
		// REFRESH shows the dialog and LOAD_MORE shows the footer spinner.
		mRequestMode = requestMode;
		switch (requestMode) {
		case REQUEST_MODE_REFRESH:
			mProgressDialog.show();
			break;
		case REQUEST_MODE_LOAD_MORE:
			mFooterView.setVisibility(View.VISIBLE);
			break;
		}
		final Map<String, String> argMap = new HashMap<String, String>();
		argMap.put("fid", fid);
		// A page of 0 or less sends no page parameter.
		if (page > 0) {
			argMap.put("page", String.valueOf(page));
		}
		if (needOrderBy) {
			putOrderBy(argMap);
		}

		new Thread() {
			@Override
			public void run() {
				BBSListDto dto = BBSService.getInstance().queryBBSList(argMap);
				handler.obtainMessage(0, dto).sendToTarget();
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	public void refresh(Object... param) {
		// Null result: responseError. LOAD_MORE appends the new rows and copies page/pages.
		// REFRESH replaces the list only when page 1 comes back, and a response for any other page
		// is dropped.
		if (param[0] != null) {
			BBSListDto dto = (BBSListDto) param[0];
			switch (mRequestMode) {
			case REQUEST_MODE_LOAD_MORE:
				if (mBBSList != null) {
					mBBSList.gettList().addAll(dto.gettList());
					mBBSList.setPage(dto.getPage());
					mBBSList.setPages(dto.getPages());

					showBBSList();
					// When pages remain, NONE re-enables scroll loading. When the last page is
					// reached (e.g. page 3 of 3), the mode stays LOAD_MORE, so the scroll listener
					// never fires again and the footer shows its end text.
					if (mBBSList.getPage() < mBBSList.getPages()) {
						mRequestMode = REQUEST_MODE_NONE;
					} else {
						mRequestMode = REQUEST_MODE_LOAD_MORE;
						pbFooterBar.setVisibility(View.GONE);
						tvFooterText.setText("没有更多数据了");
					}
				}
				break;
			case REQUEST_MODE_REFRESH:
				if (dto.getPage() == 1) {
					mBBSList = dto;
					showBBSList();
					plvAllStatus.setSelection(0);
					mRequestMode = REQUEST_MODE_NONE;
				}
				break;
			case REQUEST_MODE_NONE:
				break;

			}
		} else {
			responseError();
		}
	}

	/**
	 * Resetting to NONE lets the next scroll to the bottom retry the load.
	 */
	private void responseError() {
		mProgressDialog.dismiss();
		mFooterView.setVisibility(View.GONE);
		Toast.makeText(this, "请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		mRequestMode = REQUEST_MODE_NONE;
	}

	private void showBBSList() {
		// The first call creates the adapter and scroll listener. Later calls only notify the
		// adapter and sync currentPage from the merged list.
		if (adapter == null) {
			mFooterView.setBackgroundResource(android.R.color.transparent);
			adapter = new BBSListAdapter();
			plvAllStatus.setAdapter(adapter);
			plvAllStatus.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView v, int s) {
				}

				public void onScroll(AbsListView v, int start, int visible,
						int total) {
					mLastPosition = v.getLastVisiblePosition();
					mFirstPosition = v.getFirstVisiblePosition();
					// getCount includes header and footer rows, so this holds once the footer row
					// is the last one visible.
					if (mLastPosition == v.getCount() - 1
							&& mRequestMode == REQUEST_MODE_NONE) {
						requestBBSList(currentPage + 1,
								REQUEST_MODE_LOAD_MORE, isOrder);
					}
				}
			});
		} else {
			adapter.notifyDataSetChanged();
			currentPage = mBBSList.getPage();
		}
		// The title from the server replaces the fixed title set in findView.
		tvForumTitle.setText(mBBSList.getForumName());
		if (!isQueryingContent) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Reads mBBSList directly. getItem returns null, so the click listener takes the row's data
	 * from the view tag instead.
	 */
	class BBSListAdapter extends BaseAdapter {

		public int getCount() {
			int count = 0;
			if (mBBSList.gettList() != null) {
				count = mBBSList.gettList().size();
			}
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every field below is reset on each bind: subject cleared, message
		 * and pictures shown or hidden again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.bbs_list_item, null);
			}
			TextView tvSubject = (TextView) convertView
					.findViewById(R.id.textView_subject);
			TextView tvViews = (TextView) convertView
					.findViewById(R.id.textView_views);
			TextView tvReplies = (TextView) convertView
					.findViewById(R.id.textView_replies);
			TextView tvAuthor = (TextView) convertView
					.findViewById(R.id.textView_author);
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.textView_time);
			TextView tvMessage = (TextView) convertView
					.findViewById(R.id.textView_message);
			final ImageView[] ivPic = {
					(ImageView) convertView.findViewById(R.id.imageView_pic1),
					(ImageView) convertView.findViewById(R.id.imageView_pic2),
					(ImageView) convertView.findViewById(R.id.imageView_pic3) };
			final View[] viewBg = {
					convertView.findViewById(R.id.pic1_bg),
					convertView.findViewById(R.id.pic2_bg),
					convertView.findViewById(R.id.pic3_bg) };
			final FrameLayout[] flPic = {
					(FrameLayout) convertView
							.findViewById(R.id.frameLayout_pic1),
					(FrameLayout) convertView
							.findViewById(R.id.frameLayout_pic2),
					(FrameLayout) convertView
							.findViewById(R.id.frameLayout_pic3) };
			final LinearLayout llMultiPic = (LinearLayout) convertView
					.findViewById(R.id.linearLayout_multi_pic);
			if (mBBSList.gettList() != null) {
				BBSSectionDataDto bbsSection = mBBSList.gettList()
						.get(position);

				int displayOrder = bbsSection.getDisplayOrder();

				// Clears any recycled text before the icons and subject are appended.
				tvSubject.setText("");
				// display orders 1 and 3 are pinned threads
				if (displayOrder == 1 || displayOrder == 3) {
					tvSubject.append(Html.fromHtml("<img src='2130837935'/>",
							imageGetter, null));
				} else if (bbsSection.isHighLight()) {
					tvSubject.append(Html.fromHtml("<img src='2130837934'/>",
							imageGetter, null));
				}
				if (bbsSection.getAssignShare() == 1) {
					tvSubject.append(Html.fromHtml(
							"&nbsp;<img src='2130838163'/>", imageGetter, null));
				}
				tvSubject.append(" " + bbsSection.getSubject());

				final String message = bbsSection.getMessage();
				if (!TextUtils.isEmpty(message)) {
					tvMessage.setVisibility(TextView.VISIBLE);
					tvMessage.setText(Html.fromHtml(message));
				} else {
					tvMessage.setVisibility(TextView.GONE);
					tvMessage.setText("");
				}

				tvAuthor.setText(bbsSection.getAuthor());
				// Colour order: highlighted red beats watched grey, which beats black.
				if (bbsSection.isHighLight()) {
					tvSubject.setTextColor(0xffff4652);
				} else if (bbsSection.isHasWatched()) {
					tvSubject.setTextColor(Color.rgb(0x78, 0x78, 0x78));
				} else {
					tvSubject.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				}
				tvTime.setText(PrettyDateFormat.format(
						bbsSection.getDbDateLine(), "## HH:mm", "MM-dd HH:mm"));
				tvViews.setText(String.valueOf(bbsSection.getViews()));
				tvReplies.setText(String.valueOf(bbsSection.getReplies()));

				// The code assumes the attachment list is not null; its size picks how many of the
				// three picture slots to show.
				final int picNum = bbsSection.getAttachments().size();
				if (picNum == 0) {
					llMultiPic.setVisibility(View.GONE);
				} else {
					// Hides the unused slots from the end: picNum 1 hides slots 2 and 1, and
					// picNum 3 hides none.
					for (int i = 2; i >= picNum; i--) {
						flPic[i].setVisibility(View.GONE);
					}

					for (int i = 0; i < picNum; i++) {
						final int picIndex = i;
						flPic[i].setVisibility(View.VISIBLE);
						// The background placeholder stays until the thumbnail finishes
						// downloading.
						viewBg[i].setVisibility(View.VISIBLE);
						imageDownloader.download(bbsSection.getAttachments()
								.get(i).getSmall(), ivPic[i],
								new ImageDownloadFinishListener() {
									public void onFinish() {
										viewBg[picIndex].setVisibility(View.GONE);
										float[] values = new float[9];
										Matrix mMoveMatrix = ivPic[picIndex]
												.getImageMatrix();
										mMoveMatrix.getValues(values);

										Rect rect = ivPic[picIndex]
												.getDrawable().getBounds();
										float width = rect.width();
										float height = rect.height();

										float ivHeight = ivPic[picIndex]
												.getMeasuredHeight();
										// Slot width is the row width, minus the 10 dp gaps
										// between pictures, divided by the count. For example, a
										// 700 px row with 3 pictures at density 2 gives (700 - 40)
										// / 3 = 220 px.
										float ivWidth = (llMultiPic.getWidth() - (picNum - 1)
												* dip2px(
														BBSListActivity.this, 10)) / (float) picNum;

										float xFactor = width / height;
										float yFactor = ivWidth / ivHeight;

										// Compares the image's aspect ratio with the slot's. With
										// a 220x200 slot (1.1), a 400x200 image (2.0) uses FIT_END
										// and a taller image uses FIT_START.
										if (xFactor > yFactor) {
											ivPic[picIndex]
													.setScaleType(ImageView.ScaleType.FIT_END);
										} else {
											ivPic[picIndex]
													.setScaleType(ImageView.ScaleType.FIT_START);
										}
									}
								});
					}
					llMultiPic.setVisibility(View.VISIBLE);
				}
				// The click listener reads this tag to know which thread was tapped.
				convertView.setTag(bbsSection);

			}
			return convertView;
		}
	}
}
