/*
 * Shows a channel's article titles, mixed with ad rows, in a pull-to-refresh list, and opens
 * whatever a tapped row points to. onCreate reads intent extras and network settings, then the
 * firstDataLoad handler fetches the first 20 titles, caches them through DBService and builds a
 * TitleViewListAdapter. Further pages come from scrolling to, or tapping, the footer row, and
 * pulling down reloads the first page; both run a background task whose result reaches the main
 * thread through dataHandler. The cursor lastnum, the flags requesting and enableload, and the
 * list shared by dataList and the adapter tie these paths together. ContentGalleryActivity's
 * static dataList and listRowPos carry list state back after a detail screen returns.
 */
package com.velreto.view.customerstencil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velreto.dto.BBSContentDtoWithForumName;
import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.BBSService;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.util.NetUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.NightModeActivity;
import com.velreto.view.forum.BBSContentActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerADSimpleTitleListAcitivy extends NightModeActivity {
	private String _publicName;
	private DBService dbservice = null;
	private PullToRefreshListView customListView;
	private boolean infoThreadRunning;
	private String sectionid;
	/**
	 * When true, reaching the end of the list no longer requests another page; it is only set on a
	 * non-Wi-Fi connection whose stored setting is "1".
	 */
	private boolean hiddienWIFIMoreData = false;
	private int channelType = 0;
	/**
	 * Holds the shown titles; the adapter is built on this same list object, so pages it appends
	 * also grow this list, which keeps the footer check in the item click handler matching.
	 */
	public List dataList = new ArrayList();// 列表数据
	private ImageView maskimg;
	private TitleViewListAdapter titleViewadapter = null;// 适配器
	/**
	 * REFRESH_DATA and ADDMORE_DATA are the Message.what codes dataHandler switches on, to replace
	 * the list or to append a page.
	 */
	public static final int REFRESH_DATA = 1;
	public static final int ADDMORE_DATA = 2;
	/**
	 * Set when a scroll-triggered page request starts and cleared in dataHandler when its result
	 * arrives, so repeated scroll events at the bottom start only one request.
	 */
	private boolean requesting = false;// 定义正在请求数据的标志
	private int position = 0;
	/**
	 * Id of the last loaded title, sent as lastArticleId to fetch the next page; it stays empty
	 * until the first load succeeds.
	 */
	private String lastnum = "";
	private boolean isHiddenPic = false;
	private AlertDialog alert;
	private boolean isfirstitem = false;
	/**
	 * Cleared by showInfoHandler when a load returns nothing, which turns the footer into a "no
	 * more data" label; a pull refresh sets it again.
	 */
	private boolean enableload = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, which follows in the
		// base call and below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.simple_title_listview);
		// Clears the gallery's static list and row so that onResume does not restore state left
		// behind by another list.
		ContentGalleryActivity.dataList = null;
		ContentGalleryActivity.listRowPos = 0;

		sectionid = this.getIntent().getStringExtra("sectionid");

		// The try absorbs a missing firstItem extra, where toLowerCase on null would throw;
		// isfirstitem then stays false.
		try {
			String firstItem = getIntent().getStringExtra("firstItem");
			if (firstItem.toLowerCase().equals("true")) {
				isfirstitem = true;
			}
		} catch (Exception ex) {

		}

		String hiddenad = getIntent().getStringExtra("hiddenadd");
		if (hiddenad != null && hiddenad.toLowerCase().equals("true")) {

		}

		dbservice = DBService.getSharedDBService(this);

		DisplayMetrics metrics = new DisplayMetrics();

		metrics = getResources().getDisplayMetrics();

		maskimg = (ImageView) findViewById(R.id.maskimg);
		if (NetUtil.checkNet(this)) {
			if (!NetUtil.isWIFI(this)) {
			}

		}

		// Scroll paging is turned off only off Wi-Fi and only when the stored hiddienWIFIMoreData
		// item is "1"; a missing item is first saved as "0", so paging stays on by default.
		if (!NetUtil.isWIFI(this)) {

			String state = dbservice.getConfigItem("hiddienWIFIMoreData");

			if (state == null) {
				dbservice.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}

			if (state != null && state.equals("1"))
				hiddienWIFIMoreData = true;
			else
				hiddienWIFIMoreData = false;

		} else {
			hiddienWIFIMoreData = false;
		}

		channelType = dbservice.getChannelTypeBySectionid(sectionid);
		// 标题
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		// 获取分类的名字
		_publicName = this.getIntent().getStringExtra("publicName");

		// 隐藏免登陆的布局
		FrameLayout layout = (FrameLayout) findViewById(R.id.freelook_title);
		layout.setVisibility(View.GONE);
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
		customListView = (PullToRefreshListView) findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;

		// 设置标题
		if (_publicName != null)
			titleView.setText(_publicName);
		isHiddenPic = NetUtil.isHiddenPic(this);
		init();
		// The first load is posted to the handler rather than run inline, so it starts after
		// onCreate returns; an uptime of 1000 ms is normally already past, so delivery is not held
		// back.
		firstDataLoad.sendEmptyMessageAtTime(0, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Open dialogs are dismissed here so they are not left on a window the activity is
		// leaving.
		MobclickAgent.onPause(this);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if (alert != null)
			alert.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-read on every return, since the image-hiding setting can change while another screen
		// is open.
		isHiddenPic = NetUtil.isHiddenPic(this);
		// Takes back the gallery's list only when it is non-empty, its first item carries the
		// fixed ad channel id compared here, and the gallery's row differs from this activity's
		// position field; the adapter is then rebuilt over that list.
		if (ContentGalleryActivity.dataList != null
				&& ContentGalleryActivity.dataList.size() > 0
				&& "1085469".equals(((TitleListDto) ContentGalleryActivity.dataList
						.get(0)).getAdchannelid())
				&& position != ContentGalleryActivity.listRowPos) {
			if (ContentGalleryActivity.dataList != null
					&& ContentGalleryActivity.dataList.size() != 0) {
				this.dataList = ContentGalleryActivity.dataList;
			}

			titleViewadapter = new TitleViewListAdapter(this.getApplicationContext(), this.dataList);

			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			// Scrolls back only for rows 4 and beyond, leaving nearer rows at the top; both
			// statics are then cleared so the restore happens once.
			if (ContentGalleryActivity.listRowPos >= 4) {
				customListView
						.setSelection(ContentGalleryActivity.listRowPos);
			}
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;
		}
	}

	public void init() {

		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view,
					int scrollState) {
				// Fires when scrolling settles with the last row, the footer, visible, unless
				// paging is hidden for this connection; a request starts only when none is in
				// flight and enableload is still true.
				if (!hiddienWIFIMoreData) {
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if (enableload){
							if (!requesting) {
								TextView textView = (TextView) view.findViewById(R.id.textView);
								textView.setText("加载中....");
								// 执行异步加载操作
								addListData();
								// requesting is set once the request is queued; dataHandler's
								// ADDMORE_DATA branch clears it.
								requesting = true;
							}
						}else{
							TextView textView = (TextView) view.findViewById(R.id.textView);
							textView.setText("没有更多数据了");
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 更新第一个可见位置
				customListView.firstItemIndex = firstVisibleItem;

			}
		});
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull refresh re-enables paging that an earlier empty page turned off.
				enableload = true;
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						// updateListData only queues TitleListAsyncTask, so onPostExecute hides
						// the refresh header once the request has started; the new list arrives
						// later through dataHandler.
						updateListData();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						customListView.onRefreshComplete();
					}
				}.execute((Void) null);
			}
		});
		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicked positions are offset by one from dataList, so position - 1 equal to the
				// list size is the footer after the last title; for example, with 20 titles,
				// position 21 loads the next page.
				if ((position - 1) == dataList.size()) {
					TextView textView = (TextView) view
							.findViewById(R.id.textView);
					textView.setText("加载中....");
					// 执行异步加载操作
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							addListData();
							return null;
						}

						protected void onPostExecute(Void result) {
						};
					}.execute((Void) null);
				} else {
					// Each row's tag is its TitleListDto; any adtype other than "-1" marks an ad
					// row handled by banneronclick, while "-1" is an ordinary article.
					TitleListDto titleDto = (TitleListDto) view.getTag();
					if (!titleDto.getAdtype().equals("-1")) {
						banneronclick(titleDto);
					} else {
						onItemClickByTitleView(parent, view, position, id);
					}
				}
			}

		});

	}

	/**
	 * Takes a View so it can serve as a click handler; it hides the mask overlay and its image.
	 */
	public void hiddenmask(View OnClickMenu) {
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
	}

	/**
	 * 查看文章内容
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	private void onItemClickByTitleView(final AdapterView<?> parent,
			final View view, final int position, final long id) {
		TextView contentView = (TextView) view.findViewById(R.id.tvItemContent);
		TextView titleView = (TextView) view.findViewById(R.id.tvItemTitle);
		if (contentView == null || titleView == null)
			return;
		// The row is greyed at once because updateIsRead only changes the data and does not redraw
		// the list.
		contentView.setTextColor(Color.parseColor("#9b9b9b"));
		titleView.setTextColor(Color.parseColor("#9b9b9b"));
		if (mProgressDialog != null && !mProgressDialog.isShowing())
			mProgressDialog.show();
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// 查看当前数据
				TitleListDto dto = (TitleListDto) view.getTag();
				// Fetches the article body only when DBService has no cached copy for this section
				// and id, and caches any result; the gallery is opened even when the fetch returns
				// null.
				if (dto != null) {
					// 标记为已读
					titleViewadapter.updateIsRead(dto.getId());
					// 从本地数据库里面看是否有详细数据
					ContentDto contentData = dbservice.selectContext(sectionid,
							String.valueOf(dto.getId()));
					// 判断是否有详细数据
					if (contentData == null) {
						Map param = new HashMap();
						param.put("typeid", sectionid);
						param.put("articleId", String.valueOf(dto.getId()));
						param.put("imei", dbservice.getConfigItem("imei"));
						param.put("version", dbservice.getConfigItem("version"));
						param.put("client", dbservice.getConfigItem("client"));
						param.put("action", "content");
						ContentDto contentdto = DataService.getContentData(param);
						if (contentdto != null) {
							// 保存数据到本地数据库
							dbservice.insertContent(contentdto);
						}
					}
					Intent it = new Intent(CustomerADSimpleTitleListAcitivy.this,
							ContentGalleryActivity.class);
					it.putExtra("sectionid", sectionid);
					it.putExtra("dataList",
							(Serializable) CustomerADSimpleTitleListAcitivy.this.dataList);
					it.putExtra("id", String.valueOf(dto.getId()));
					it.putExtra("publicName", _publicName);
					// Passes the clicked position through the static field, which onResume
					// compares and scrolls back to.
					ContentGalleryActivity.listRowPos = position;
					startActivity(it);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		}.execute((Void) null);
	}

	/**
	 * 开启线程获取更多数据
	 */
	private void addListData() {
		// Requests the 20 titles after lastnum; for example, if the last loaded title has id 5021,
		// lastArticleId is "5021". The result reaches dataHandler as ADDMORE_DATA.
		Map param = new HashMap();
		param.put("action", "list");
		param.put("typeid", sectionid);
		param.put("limit", "20");
		param.put("lastArticleId", lastnum);
		param.put("imei", dbservice.getConfigItem("imei"));
		param.put("version", dbservice.getConfigItem("version"));
		param.put("client", dbservice.getConfigItem("client"));

		new MoreTitleListAsyncTask().execute(param);
	}

	private void updateListData() {
		dbservice.selectTitleItem(sectionid, 10);
		Date nowDate = new Date();
		long dateLong = nowDate.getTime();
		// Same request as the first load but without lastArticleId, so the newest page comes back
		// and dataHandler handles it as REFRESH_DATA.
		Map param = new HashMap();
		param.put("action", "list");
		param.put("typeid", sectionid);
		param.put("limit", "20");
		param.put("imei", dbservice.getConfigItem("imei"));
		param.put("version", dbservice.getConfigItem("version"));
		param.put("client", dbservice.getConfigItem("client"));
		new TitleListAsyncTask().execute(param);
	}

	/**
	 * Opens the destination of an ad row on a background task, chosen by the numeric adtype. A
	 * non-numeric adtype, a missing channel item or any other exception is swallowed, so only the
	 * progress dialog closes. Types not in the switch, such as 5 or 7, do nothing.
	 */
	public void banneronclick(final TitleListDto target) {
		final TitleListDto dto = target;
		if (dto != null) {
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						//添加统计
						DataAnalysis.onEvent(CustomerADSimpleTitleListAcitivy.this,
								"enterbanner", dto.getAdchannelid() + "_"
									+ dto.getAdcontentid());
						switch (Integer.parseInt(dto.getAdtype())) {
						case 0:// 频道文章详情
							Map param = new HashMap();
							param.put("typeid", dto.getAdchannelid());
							param.put("articleId", dto.getAdcontentid());
							param.put("imei", dbservice.getConfigItem("imei"));
							param.put("version", dbservice.getConfigItem("version"));
							param.put("client", dbservice.getConfigItem("client"));
							param.put("action", "content");
							ContentDto contentdto = DataService.getContentData(param);
							// Content counts as present only when it is non-null and not the
							// literal text "null"; next and previous ids are set to "-1" before
							// caching, and otherwise the timeout toast is shown.
							if (contentdto != null && contentdto.getContent() != null
									&& !contentdto.getContent().equals("null")) {
								contentdto.setNextId("-1");
								contentdto.setPreId("-1");
								dbservice.insertContent(contentdto);
								Intent intent = new Intent(
										CustomerADSimpleTitleListAcitivy.this,
										ContentGalleryActivity.class);
								intent.putExtra("sectionid", dto.getAdchannelid());
								intent.putExtra("id", dto.getAdcontentid());
								intent.putExtra("publicName", dto.getTitle());
								startActivity(intent);
							} else {
								showNodataInfoHandler.sendEmptyMessage(0);
							}

							break;
						case 1:// 外链
							// Type 1 opens the URL stored on the local channel item for
							// adchannelid.
							ChannelDataDto channeldto = dbservice
									.getChannelItem(dto.getAdchannelid());
							Intent intent = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									WebBrowserActivity.class);
							intent.putExtra("URL", channeldto.getUrl());
							intent.putExtra("sectionid", channeldto.getSectionId());
							intent.putExtra("publicName", channeldto.getName());
							startActivity(intent);
							break;
						case 2:// 频道的文章列表
							// Types 2, 3 and 4 all fetch and cache the first 20 titles of the
							// target channel. They differ only in the screen opened: this
							// activity, the combo image list or the picture list. A null list
							// shows the timeout toast and opens nothing.
							Map<String, String> map = new HashMap<String, String>();
							map.put("action", "list");
							map.put("typeid", dto.getAdchannelid());
							map.put("limit", "20");
							map.put("imei", dbservice.getConfigItem("imei"));
							map.put("version", dbservice.getConfigItem("version"));
							map.put("client", dbservice.getConfigItem("client"));

							List<TitleListDto> list = DataService
									.getTitleList(map);
							if (list == null) {
								showNodataInfoHandler.sendEmptyMessage(0);
								break;
							}
							dbservice.insertTitleItem(list);
							channeldto = dbservice.getChannelItem(dto
									.getAdchannelid());
							Intent intent_titlelist = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									CustomerADSimpleTitleListAcitivy.class);
							intent_titlelist.putExtra("sectionid",
									channeldto.getSectionId());
							intent_titlelist.putExtra("publicName",
									channeldto.getName());
							intent_titlelist.putExtra("imagePic",
									channeldto.getImgPic());
							intent_titlelist.putExtra("type",
									channeldto.getSectionType());
							intent_titlelist.putExtra("dataList",
									(Serializable) list);
							startActivity(intent_titlelist);
							break;
						case 3:// 频道列表
							map = new HashMap<String, String>();
							map.put("action", "list");
							map.put("typeid", dto.getAdchannelid());
							map.put("limit", "20");
							map.put("imei", dbservice.getConfigItem("imei"));
							map.put("version", dbservice.getConfigItem("version"));
							map.put("client", dbservice.getConfigItem("client"));

							list = DataService.getTitleList(map);
							if (list == null) {
								showNodataInfoHandler.sendEmptyMessage(0);
								break;
							}
							dbservice.insertTitleItem(list);
							channeldto = dbservice.getChannelItem(dto
									.getAdchannelid());
							Intent intent_imgtitlelist = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									CustomerComboImageTitleListActivity.class);
							intent_imgtitlelist.putExtra("sectionid",
									channeldto.getSectionId());
							intent_imgtitlelist.putExtra("publicName",
									channeldto.getName());
							intent_imgtitlelist.putExtra("imagePic",
									channeldto.getImgPic());
							intent_imgtitlelist.putExtra("type",
									channeldto.getSectionType());
							intent_imgtitlelist.putExtra("dataList",
									(Serializable) list);
							startActivity(intent_imgtitlelist);
							break;
						case 4:// 频道列表-图集
							map = new HashMap<String, String>();
							map.put("action", "list");
							map.put("typeid", dto.getAdchannelid());
							map.put("limit", "20");
							map.put("imei", dbservice.getConfigItem("imei"));
							map.put("version", dbservice.getConfigItem("version"));
							map.put("client", dbservice.getConfigItem("client"));

							list = DataService.getTitleList(map);
							if (list == null) {
								showNodataInfoHandler.sendEmptyMessage(0);
								break;
							}
							dbservice.insertTitleItem(list);

							channeldto = dbservice.getChannelItem(dto
									.getAdchannelid());
							Intent intentPicTitleList = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									CustomerPicTitleListActivity.class);
							intentPicTitleList.putExtra("sectionid",
									channeldto.getSectionId());
							intentPicTitleList.putExtra("publicName",
									channeldto.getName());
							intentPicTitleList.putExtra("imagePic",
									channeldto.getImgPic());
							intentPicTitleList.putExtra("type",
									channeldto.getSectionType());
							intentPicTitleList.putExtra("dataList",
									(Serializable) list);
							startActivity(intentPicTitleList);
							break;
						case 6://论坛的帖子详情
							String tid=dto.getAdcontentid();
							// Type 6 opens a forum thread by tid and shows the timeout toast when
							// the thread has no posts.
							BBSContentDtoWithForumName dtoData = BBSService.getContentWithForumName(tid);
							if (dtoData.getList().size()==0) {
								showNodataInfoHandler.sendEmptyMessage(0);
								break;
							}
							Intent it_bbs = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									BBSContentActivity.class);
							it_bbs.putExtra("tid", tid);  
							it_bbs.putExtra("dataList",
									(Serializable) dtoData.getList());
							it_bbs.putExtra("publicName", dtoData.getForumName());
							startActivity(it_bbs);
							break;
						case 8://自定义广告为外链时走webview
							// Type 8 uses the URL, typeid and title carried on the ad item itself
							// instead of a channel lookup.
							Intent it_web2 = new Intent(
									CustomerADSimpleTitleListAcitivy.this,
									WebBrowserActivity.class);
							it_web2.putExtra("URL", dto.getUrl());
							it_web2.putExtra("sectionid", dto.getTypeid());
							it_web2.putExtra("publicName", dto.getTitle());
							startActivity(it_web2);
							break;
						}
					} catch (Exception ex) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
			}.execute();
		}
	}

	/**
	 * 继承适配器
	 */
	public class TitleViewListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Takes the caller's list by reference when it is non-null, so addMoreData appends to that
		 * same list; otherwise it starts empty.
		 */
		private List<TitleListDto> alls = new ArrayList();

		/**
		 * noneView stands in for every row when there are no titles; nextDataView is the footer,
		 * whose label offers the next 20 items.
		 */
		private View noneView;

		private View nextDataView;

		private Context context;

		public TitleViewListAdapter(Context con, List<TitleListDto> list) {
			if (list != null)
				alls = list;
			context = con;
			inflater = CustomerADSimpleTitleListAcitivy.this.getLayoutInflater();
			noneView = new View(context);
			nextDataView = LayoutInflater.from(context).inflate(
					R.layout.list_moreitems, null);
			nextDataView.findViewById(R.id.ly_container).setBackgroundColor(
					Color.parseColor("#fff8f8f8"));
			TextView textView = (TextView) nextDataView
					.findViewById(R.id.textView);
			textView.setText("显示下20条");
		}

		@Override
		public int getCount() {
			// Adds one row for the footer; for example, 20 titles give 21 rows.
			return alls.size() + 1;
		}

		@Override
		public long getItemId(int index) {
			// Only rows strictly between 0 and the footer map to a title, read at index - 1. For
			// example, with 3 titles the count is 4: rows 1 and 2 return the ids of titles 0 and
			// 1, and rows 0 and 3 return -1.
			if((index > 0) && (index < (getCount() - 1)))
				return alls.get(index - 1).getId();
			else
				return -1;
		}

		/**
		 * Marks every title with the given id as read, so duplicates are all greyed on their next
		 * redraw; any exception is ignored.
		 */
		public void updateIsRead(int id) {
			try {
				for (int x = 0; x < alls.size(); x++) {
					if (alls.get(x).getId() == id) {
						alls.get(x).setIsread("1");
					}
				}
			} catch (Exception ex) {

			}
		}

		@Override
		public Object getItem(int position) {
			// Uses the same one-row offset as getItemId.
			return alls.get(position - 1);
		}

		public void addMoreData(final List<TitleListDto> moreStatus) {
			// Appends and asks the list to redraw; because alls may be the activity's dataList,
			// that list grows too.
			alls.addAll(moreStatus);
			notifyDataSetChanged();// 通知告诉需要更新
		}

		/**
		 * 向listview中添加元素
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View statusView = convertView;
			// With no titles, every row, including the footer position, shows the empty
			// placeholder.
			if (alls.size() == 0) {
				statusView = noneView;
			} else if ((position == (getCount() - 1)) && (getCount() != 1)) {
				statusView = nextDataView;
			} else {
				// Title rows read alls at position directly, without getItem's offset.
				final TitleListDto dto = alls.get(position);
				// Ad rows are inflated fresh each time and never reuse convertView; their image is
				// downloaded unless pictures are hidden, in which case a fixed placeholder is
				// shown.
				if (!dto.getAdtype().equals("-1")) {
					statusView = inflater.inflate(
							R.layout.customer_ad_simpletitle_list_header, null);
					ImageView imageview = (ImageView) statusView
							.findViewById(R.id.header_image);
					TextView textView_picTitle = (TextView) statusView
							.findViewById(R.id.textView_pictitle);
					
			    	if(!isHiddenPic){
			    		imageDownloadLocation.download(dto.getPic(), imageview);	    		
					}else{
						imageview.setImageDrawable(getResources().getDrawable(R.drawable.navpic));
					}
 
					textView_picTitle.setText(dto.getTitle());
					imageview.setTag(dto);
					statusView.setTag(dto);
				}else{
					// A recycled view is reused only when it is an ordinary title row, recognised
					// by containing vw_ItemPortrait1; the placeholder, the footer and ad rows are
					// replaced by a new inflation.
					if(convertView == null
							|| convertView == noneView
							|| convertView == nextDataView
							|| convertView.findViewById(R.id.vw_ItemPortrait1) == null) {
						statusView = inflater.inflate(R.layout.titlelistitem,
								null);
					}

					TextView textView = ((TextView) statusView.findViewById(R.id.tvItemTitle));
					TextView contextView = ((TextView) statusView.findViewById(R.id.tvItemContent));
					TextView tvItemDate = ((TextView) statusView.findViewById(R.id.tvItemDate));
					ImageView itemPortrait1 = (ImageView) statusView.findViewById(R.id.vw_ItemPortrait1);
					ImageView jinbi = (ImageView) statusView.findViewById(R.id.jinbi);
					itemPortrait1.setVisibility(View.GONE);
					itemPortrait1.setFocusable(false);
					itemPortrait1.setHorizontalScrollBarEnabled(false);
					itemPortrait1.setVerticalScrollBarEnabled(false);
					boolean noPic = false;
					// noPic ends up true when the picture URL is missing, blank or "null", and
					// in that case the thumbnail stays hidden.
					if(dto.getPic() == null || dto.getPic().trim().equals("null")
							|| dto.getPic().trim().equals("")) {
						noPic = true;
					}
					// The thumbnail shows only when the picture text contains .jpg, .jpeg, .gif,
					// .png or .pic anywhere, in any case, as in "a.JPG?s=1"; with pictures hidden
					// it is made visible but no download is started.
					if(!noPic
							&& (dto.getPic().toLowerCase().indexOf(".jpg") != -1
							|| dto.getPic().toLowerCase().indexOf(".jpeg") != -1
							|| dto.getPic().toLowerCase().indexOf(".gif") != -1
							|| dto.getPic().toLowerCase().indexOf(".png") != -1
							|| dto.getPic().toLowerCase().indexOf(".pic") != -1)) {
						itemPortrait1.setVisibility(View.VISIBLE);
						if(!isHiddenPic){
							imageDownloader.download(dto.getPic(), itemPortrait1);

						}

						contextView.setMaxLines(2);
						contextView.setText(dto.getDescription());
						contextView.setTag(dto);

					} else {
						itemPortrait1.setVisibility(View.GONE);
						contextView.setText(dto.getDescription());
						contextView.setMaxLines(2);

					}
					//设置已读
					if (dto.getIsread() != null&&dto.getIsread().equals("1")) {
						textView.setTextColor(Color.parseColor("#9b9b9b"));
						contextView.setTextColor(Color.parseColor("#9b9b9b"));
					} else {
						textView.setTextColor(Color.parseColor("#444444"));
						contextView.setTextColor(Color.parseColor("#ff666666"));
					}
					// The jinbi icon appears only when assignShare is 1.
					if(dto.getAssignShare()==1){
						jinbi.setVisibility(View.VISIBLE);
					}else{
						jinbi.setVisibility(View.GONE);
					}

					statusView.setTag(dto);
					textView.setText(dto.getTitle());
					tvItemDate.setText(dto.getDateTime());
				}
			}
			return statusView;
		}
	}

	/**
	 * 后台线程，更多数据
	 * 
	 */
	class MoreTitleListAsyncTask extends AsyncTask<Map, String, String> {
		/**
		 * Runs the page request off the main thread and hands the list, possibly null, to
		 * dataHandler as an ADDMORE_DATA message, so adapter changes happen on the handler's
		 * thread.
		 */
		protected String doInBackground(final Map... params) {
			Map map = params[0];
			List<TitleListDto> listdata = DataService.getTitleList(map);
			Message msg = Message.obtain();
			msg.obj = listdata;
			msg.what = ADDMORE_DATA;
			dataHandler.sendMessage(msg);
			return null;
		}
	}
	
	/**
	 * 后台线程，获取新数据
	 * 
	 */
	class TitleListAsyncTask extends AsyncTask<Map, String, String> {
		/**
		 * Works like MoreTitleListAsyncTask but sends REFRESH_DATA, so the result replaces the
		 * list.
		 */
		protected String doInBackground(final Map... params) {
			Map map = params[0];
			List<TitleListDto> listdata = DataService.getTitleList(map);
			Message msg = Message.obtain();
			msg.obj = listdata;
			msg.what = REFRESH_DATA;
			dataHandler.sendMessage(msg);
			return null;
		}
	}
	/**
	 * 更新数据
	 */
	Handler firstDataLoad = new Handler() {
		// Fetches the first 20 titles in the background, caches them and stores them in dataList.
		// onPostExecute then builds the adapter on that list and sets lastnum, or, when nothing
		// came back, shows the "no more data" toast, which also stops paging.
		public void handleMessage(final Message msg) {

			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					Date nowDate = new Date();
					long dateLong = nowDate.getTime();
					Map titleMap = new HashMap();
					Map param = new HashMap();
					param.put("action", "list");
					param.put("typeid", sectionid);
					param.put("limit", "20");
					param.put("imei", dbservice.getConfigItem("imei"));
					param.put("version", dbservice.getConfigItem("version"));
					param.put("client", dbservice.getConfigItem("client"));

					List<TitleListDto> listdata = DataService.getTitleList(param);
	
					dbservice.insertTitleItem(listdata);

					dataList = listdata;
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					if (dataList == null || dataList.size() == 0) {
						showInfoHandler.sendEmptyMessage(0);
					} else {
						if (dataList != null && dataList.size() > 0) {
							lastnum = String.valueOf(((TitleListDto) dataList.get(dataList.size() - 1)).getId());
						}
						titleViewadapter = new TitleViewListAdapter(
								getApplicationContext(), dataList);
						customListView.setAdapter(titleViewadapter);
					}
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
			}.execute((Void) null);
		}
	};

	/**
	 * 列表数据处理
	 */
	Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Refreshes the image setting before any rows are rebuilt.
			isHiddenPic = NetUtil.isHiddenPic(CustomerADSimpleTitleListAcitivy.this);
			Object obs = msg.obj;
			switch (msg.what) {
			case REFRESH_DATA:
				List<TitleListDto> newdataList = (List<TitleListDto>) obs;
				// An empty refresh keeps the current list and cache and only shows the toast.
				if (newdataList == null || newdataList.size() == 0) {
					showInfoHandler.sendMessage(new Message());
					return;
				}
				// 删除缓存
				dbservice.removeTitleList(sectionid);
				dbservice.removeContentList(sectionid);
				dbservice.insertTitleItem(newdataList);

				titleViewadapter = new TitleViewListAdapter(
						getApplicationContext(), newdataList);
				customListView.setAdapter(titleViewadapter);

				// The adapter and dataList share newdataList, so pages the adapter appends later
				// also show in dataList.
				dataList = newdataList;
				if (newdataList != null && newdataList.size() > 0) {
					lastnum = String.valueOf((newdataList.get(newdataList.size() - 1)).getId());
				}
				break;
			case ADDMORE_DATA:// 加载更多

				// Cleared before the empty check, so an empty or failed page does not leave a
				// request marked as in flight.
				requesting = false;// 更改状态为没有在请求中
				List<TitleListDto> moreData = (List<TitleListDto>) obs;
				if (moreData == null || moreData.size() == 0) {
					showInfoHandler.sendMessage(new Message());
					return;
				}
				try {
					// lastnum moves to the last id of the appended page; an exception, such as one
					// from a missing adapter, is ignored and lastnum stays unchanged.
					titleViewadapter.addMoreData(moreData);
					lastnum = String.valueOf((moreData.get(moreData.size() - 1)).getId());
				} catch (Exception ex) {

				}
				break;

			}
		}
	};

	Handler showInfoHandler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Shared by empty first loads, empty refreshes and empty pages; besides the toast, it
			// clears enableload until the next pull refresh.
			Toast.makeText(CustomerADSimpleTitleListAcitivy.this.getApplicationContext(),"没有更多的数据了", Toast.LENGTH_SHORT).show();
			enableload = false;
		};
	};
	
	private final Handler showNodataInfoHandler = new Handler() {
		// Lets banneronclick, which runs off the main thread, show its toast through a handler.
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(),
					"请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		}
	};
}
