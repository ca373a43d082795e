/*
 * Shows a pull-to-refresh list of article titles for the section named by the "sectionid" extra,
 * loaded in pages of 20. firstDataLoad builds the first page from the local cache or the network,
 * and a pull to refresh fetches the first page again through TitleListAsyncTask. Reaching or
 * tapping the footer row asks for the next page after lastnum through MoreTitleListAsyncTask. Both
 * tasks post their result to dataHandler, which replaces or extends the adapter on the main
 * thread, while the requesting and enableload flags gate paging. Tapping a title marks it read,
 * caches its content and opens ContentGalleryActivity, with that activity's static dataList and
 * listRowPos carrying the list and row across the round trip.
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
import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DBService;
import com.velreto.service.DataService;
import com.velreto.util.NetUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSimpleTitleListActivity extends NightModeActivity {
	/**
	 * Message what for a full reload of the first page, which dataHandler handles by replacing the
	 * cached list and the adapter.
	 */
	public static final int REFRESH_DATA = 1;
	/**
	 * Evaluates to 2. dataHandler switches on these two constants.
	 */
	public static final int ADDMORE_DATA = REFRESH_DATA + 1;

	/**
	 * Shared database service from DBService.getSharedDBService, used for config items and for the
	 * cached titles and content of this section.
	 */
	private DBService dbservice = null;

	/**
	 * True only when the device is not on WIFI and the stored "hiddienWIFIMoreData" config item is
	 * "1"; while true, scrolling to the end never loads more.
	 */
	private boolean hiddienWIFIMoreData = false;
	private int channelType = 0;
	/**
	 * Same list object the adapter holds after a first load, so appending through addMoreData also
	 * grows this list and keeps the footer test in the click listener correct.
	 */
	public List dataList = new ArrayList();
	private TitleViewListAdapter titleViewadapter = null;
	private PullToRefreshListView customListView;
	/**
	 * Set when a next-page request starts and cleared when dataHandler gets the ADDMORE_DATA
	 * reply, so only one page request runs at a time.
	 */
	private boolean requesting = false;
	private int position = 0;

	/**
	 * Id of the last loaded title, sent as lastArticleId so the next page starts after it; stays
	 * empty until a load sets it.
	 */
	private String lastnum = "";
	private boolean isHiddenPic = false;
	private AlertDialog alert;
	private boolean isfirstitem = false;
	private String sectionid;
	private String _publicName;
	private ImageView maskimg;
	/**
	 * Cleared by showInfoHandler when a fetch returns nothing, and set again only by a pull to
	 * refresh.
	 */
	private boolean enableload = true;

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.setContentView(R.layout.simple_title_listview);
		// Clears the list and row that ContentGalleryActivity hands back, so onResume does not
		// restore a stale list from an earlier screen.
		ContentGalleryActivity.dataList = null;
		ContentGalleryActivity.listRowPos = 0;

		this.sectionid = getIntent().getStringExtra("sectionid");

		// A missing "firstItem" extra throws on toLowerCase and is caught, which leaves
		// isfirstitem false.
		try {
			String firstitem = getIntent().getStringExtra("firstItem");
			isfirstitem = firstitem.toLowerCase().equals("true");
		} catch (Exception e) {
		}

		String hiddenadd = getIntent().getStringExtra("hiddenadd");
		if (hiddenadd != null && hiddenadd.toLowerCase().equals("true")) {
		}

		this.dbservice = DBService.getSharedDBService(this);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		maskimg = ((ImageView) findViewById(R.id.maskimg));
		if (NetUtil.checkNet(this)) {
			if (!NetUtil.isWIFI(this)) {

			}
		}

		// When the device is not on WIFI, a missing config item is stored as "0", so paging stays
		// enabled unless the item was set to "1".
		if (!NetUtil.isWIFI(this)) {
			String state = dbservice.getConfigItem("hiddienWIFIMoreData");
			if (state == null) {
				dbservice.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}
			if (state != null && state.equals("1")) {
				this.hiddienWIFIMoreData = true;
			} else {
				this.hiddienWIFIMoreData = false;
			}
		} else {
			this.hiddienWIFIMoreData = false;
		}
		channelType = dbservice.getChannelTypeBySectionid(this.sectionid);
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		this._publicName = getIntent().getStringExtra("publicName");

		FrameLayout layout = (FrameLayout) findViewById(R.id.freelook_title);
		layout.setVisibility(View.GONE);
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);

		customListView = (PullToRefreshListView) findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;
		if (_publicName != null) {
			titleView.setText(_publicName);
		}
		isHiddenPic = NetUtil.isHiddenPic(this);
		
		init();
		// The what value 0 is not read; firstDataLoad starts the first load on any message.
		firstDataLoad.sendEmptyMessageAtTime(0, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Dismisses the progress dialog and the alert so neither outlives the visible activity.
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
			this.mProgressDialog.dismiss();
		}
		if (this.alert != null)
			this.alert.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		this.isHiddenPic = NetUtil.isHiddenPic(this);

		// Restores a list only when ContentGalleryActivity handed one back and its first row
		// carries the fixed ad channel id in this check.
		if (ContentGalleryActivity.dataList != null
				&& ContentGalleryActivity.dataList.size() > 0
				&& "1085469".equals(((TitleListDto) ContentGalleryActivity.dataList
						.get(0)).getAdchannelid())) {
			// When the row read in the gallery equals the stored position, the current list is
			// kept as it is.
			if (position == ContentGalleryActivity.listRowPos) {
				return;
			}
			// Takes the gallery's list and rebuilds the adapter on it, so the rows match what was
			// paged through there.
			if (ContentGalleryActivity.dataList != null
					&& ContentGalleryActivity.dataList.size() != 0)
				this.dataList = ContentGalleryActivity.dataList;
			titleViewadapter = new TitleViewListAdapter(
					getApplicationContext(), dataList);
			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			// Scrolls only when the row is at index 4 or beyond; for example, a listRowPos of 7
			// selects row 7, while 2 leaves the list at its top.
			if (ContentGalleryActivity.listRowPos >= 4) {
				customListView.setSelection(ContentGalleryActivity.listRowPos);
			}
			// Clears the handed-back state so a later resume does not apply it a second time.
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;
		}
	}

	public void init() {

		// Wires scrolling, pull to refresh and item taps; all three act on the requesting and
		// enableload flags and on lastnum.
		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// PUSH 第一条索引记录
				CustomerSimpleTitleListActivity.this.customListView.firstItemIndex = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the footer as the last visible row; the footer
				// then shows loading text, or the no-more-data text once enableload is false.
				if (!hiddienWIFIMoreData) {
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& enableload) {
						if (!requesting) {
							// 添加数据
							TextView fv = ((TextView) view
									.findViewById(R.id.textView));
							fv.setText("加载中....");
							// addListData only starts MoreTitleListAsyncTask, so the network call
							// runs off the main thread.
							addListData();

							requesting = true;
						}
					} else if (view.getLastVisiblePosition() == view.getCount() - 1
							&& !enableload) {
						((TextView) view.findViewById(R.id.textView))
								.setText("没有更多数据了");

					}
				}
			}

		});
		// A pull to refresh turns paging back on and reloads the first page.
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				enableload = true;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// updateListData only starts TitleListAsyncTask, so onRefreshComplete runs
						// once the request has been sent; the new rows arrive later through
						// dataHandler.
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
		customListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions here are one higher than list indexes, so this is the footer
						// after the last title. Tapping it loads the next page unless one is
						// already on its way.
						if (position - 1 == dataList.size() && !requesting) {
							// Flag is set before the task starts, so a second tap on the footer in
							// the meantime falls through to the else branch.
							requesting = true;
							((TextView) view.findViewById(R.id.textView))
									.setText("加载中....");
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									addListData();// 请求下一批数据
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {

								}
							}.execute((Void) null);
						} else {
							// Any other position is a title row, or a blank row that
							// onItemClickByTitleView ignores because it has no title views.
							onItemClickByTitleView(parent, view, position, id);
						}
					}
				});
	}

	/**
	 * Hides the mask layout and mask image that onCreate also hides.
	 */
	public void hiddenmask(View OnClickMenu) {
		this.findViewById(R.id.masklayout).setVisibility(View.GONE);
		this.maskimg.setVisibility(View.GONE);
	}

	/**
	 * Greys the tapped row at once, then fetches the article if it is not cached and opens
	 * ContentGalleryActivity on a background task, with the progress dialog shown until the task
	 * ends.
	 */
	private void onItemClickByTitleView(AdapterView<?> parent, final View view,
			final int position, long id) {
		TextView contentView = (TextView) view
				.findViewById(R.id.tvItemContent);
		TextView titleView = (TextView) view.findViewById(R.id.tvItemTitle);
		if (contentView == null || titleView == null)
			return;
		// Same grey that getView uses for read rows, so the row looks read before the adapter is
		// updated.
		contentView.setTextColor(Color.parseColor("#9b9b9b"));
		titleView.setTextColor(Color.parseColor("#9b9b9b"));
		if (this.mProgressDialog != null && !this.mProgressDialog.isShowing())
			this.mProgressDialog.show();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// getView tags each title row with its TitleListDto; without a tag nothing is
				// opened, and onPostExecute only closes the dialog.
				TitleListDto dto = (TitleListDto) view.getTag();
				if (dto != null) {
					titleViewadapter.updateIsRead(dto.getId());
					// The content is fetched and stored only when the database has no entry for
					// this section and article id.
					if (dbservice.selectContext(sectionid,
							new StringBuilder().append(dto.getId())
									.toString()) == null) {
						Map param = new HashMap();
						param.put("typeid", sectionid);
						param.put("articleId",
								new StringBuilder().append(dto.getId())
										.toString());
						param.put("imei", dbservice.getConfigItem("imei"));
						param.put("version", dbservice.getConfigItem("version"));
						param.put("client", dbservice.getConfigItem("client"));
						param.put("action", "content");
						ContentDto contentDto = DataService.getContentData(param);
						if (contentDto != null)
							dbservice.insertContent(contentDto);
					}
					Intent it = new Intent(CustomerSimpleTitleListActivity.this,
							ContentGalleryActivity.class);
					it.putExtra("sectionid", sectionid);
					// Passes the whole current list so the gallery can page through the same
					// titles.
					it.putExtra("dataList", (Serializable) dataList);
					it.putExtra("id",
							new StringBuilder().append(dto.getId()).toString());
					it.putExtra("publicName", _publicName);
					// Stores the tapped position, which onResume compares with the gallery's
					// returned row.
					ContentGalleryActivity.listRowPos = position;
					startActivity(it);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (CustomerSimpleTitleListActivity.this.mProgressDialog != null
						&& CustomerSimpleTitleListActivity.this.mProgressDialog
								.isShowing()) {
					CustomerSimpleTitleListActivity.this.mProgressDialog
							.dismiss();
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Adapts a list of TitleListDto to rows plus one trailing footer that offers the next 20
	 * titles.
	 */
	public class TitleViewListAdapter extends BaseAdapter {
		private List<TitleListDto> alls = new ArrayList<TitleListDto>();
		private Context context;
		private LayoutInflater inflater;
		private View noneView;
		private View nextDataView;

		/**
		 * Holds the given list object itself, so later changes to it show up here; a null list
		 * becomes an empty one.
		 */
		public TitleViewListAdapter(Context con, List<TitleListDto> list) {
			if (list != null) {
				this.alls = list;
			}
			this.context = con;
			this.inflater = CustomerSimpleTitleListActivity.this
					.getLayoutInflater();
			this.noneView = new View(context);
			// The footer view is inflated once and returned for the last position every time.
			this.nextDataView = LayoutInflater.from(context).inflate(
					R.layout.list_moreitems, null);

			View container = this.nextDataView.findViewById(R.id.ly_container);
			container.setBackgroundColor(Color.parseColor("#fff8f8f8"));
			
			TextView tvnextDataView = (TextView) nextDataView
					.findViewById(R.id.textView);
			tvnextDataView.setText("显示下20条");
			
		}

		@Override
		public int getCount() {
			// One more than the titles for the footer; 20 titles give 21 positions, with 0 to 19
			// as rows and 20 as the footer.
			return this.alls.size() + 1;
		}

		@Override
		public long getItemId(int index) {
			// Reads the title at index minus 1, and gives -1 for position 0 and for the footer.
			if (index > 0 && index < getCount() - 1) {
				TitleListDto dto = this.alls.get(index - 1);
				return dto.getId();
			}
			return -1;
		}

		/**
		 * Marks every title with the given id as read so getView greys it; it runs on the click
		 * task's background thread, and any exception is swallowed.
		 */
		public void updateIsRead(int id) {
			int i = 0;
			try {

				while (i < this.alls.size()) {
					TitleListDto dto = this.alls.get(i);
					if (dto.getId() == id) {
						this.alls.get(i).setIsread("1");
					}
					++i;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public Object getItem(int position) {
			// Reads index position minus 1, matching getItemId.
			return this.alls.get(position - 1);
		}

		/**
		 * Appends to the shared list and redraws the rows.
		 */
		public void addMoreData(List<TitleListDto> moreStatus) {
			this.alls.addAll(moreStatus);
			this.notifyDataSetChanged();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View statusView;
			boolean noPic = false;

			// An empty list shows only the blank view; otherwise the last position is the footer,
			// and any other position indexes alls directly.
			if (this.alls.size() == 0)
				statusView = this.noneView;
			else if ((position == getCount() - 1) && (getCount() != 1)) {
				statusView = this.nextDataView;
			} else {
				// The blank view and footer are single shared instances, and a row of another ad
				// type is a plain view, so only an inflated title row may be reused.
				if ((convertView == null) || (convertView == this.noneView)
						|| (convertView == this.nextDataView)
						|| (convertView.findViewById(R.id.vw_ItemPortrait1) == null)) {
					statusView = this.inflater.inflate(R.layout.titlelistitem,
							null);
				} else {
					statusView = convertView;
				}
				// A title whose adtype is "-1" fills the inflated row; any other adtype yields an
				// empty View.
				TitleListDto dto = this.alls.get(position);
				if (dto.getAdtype().equals("-1")) {
					TextView textView = (TextView) statusView
							.findViewById(R.id.tvItemTitle);
					TextView contextView = (TextView) statusView
							.findViewById(R.id.tvItemContent);
					TextView tvItemDate = (TextView) statusView
							.findViewById(R.id.tvItemDate);
					ImageView itemPortrait1 = (ImageView) statusView
							.findViewById(R.id.vw_ItemPortrait1);
					ImageView jinbi = (ImageView) statusView
							.findViewById(R.id.jinbi);
					itemPortrait1.setVisibility(View.GONE);
					itemPortrait1.setFocusable(false);
					itemPortrait1.setHorizontalScrollBarEnabled(false);
					itemPortrait1.setVerticalScrollBarEnabled(false);
					// noPic ends up true when there is no usable image: pic is null, "null",
					// blank, or has none of the listed extensions. The picture is shown only when
					// it is false.
					noPic = dto.getPic() == null
							|| dto.getPic().trim().equals("null")
							|| dto.getPic().trim().equals("");
					if (!noPic) {
						String bigImageURL = dto.getPic().toLowerCase();
						noPic = (bigImageURL.indexOf(".jpg") == -1)
								&& (bigImageURL.indexOf(".jpeg") == -1)
								&& (bigImageURL.indexOf(".gif") == -1)
								&& (bigImageURL.indexOf(".png") == -1)
								&& (bigImageURL.indexOf(".pic") == -1);
					}
					if (!noPic) {
						itemPortrait1.setVisibility(View.VISIBLE);
						// The image view is made visible, but the picture is downloaded only while
						// pictures are not hidden.
						if (!isHiddenPic) {
							CustomerSimpleTitleListActivity.this.imageDownloader
									.download(dto.getPic(),
											itemPortrait1);
						}
						contextView.setMaxLines(2);
						contextView.setText(dto.getDescription());
						contextView.setTag(dto);
					} else {
						itemPortrait1.setVisibility(View.GONE);
						contextView.setText(dto.getDescription());
						contextView.setMaxLines(2);
					}
					// A title counts as read only when isread is exactly "1": unread rows use the
					// darker colours, read rows the grey set on click.
					if ((dto.getIsread() == null)
							|| (!dto.getIsread().equals("1"))) {
						textView.setTextColor(Color.parseColor("#444444"));
						contextView.setTextColor(Color.parseColor("#ff666666"));
					} else {
						textView.setTextColor(Color.parseColor("#9b9b9b"));
						contextView.setTextColor(Color.parseColor("#9b9b9b"));
					}
					// The jinbi icon shows only when assignShare equals 1.
					if (dto.getAssignShare() == 1)
						jinbi.setVisibility(View.VISIBLE);
					else {
						jinbi.setVisibility(View.GONE);
					}
					// The tag is what onItemClickByTitleView reads to find the tapped title.
					statusView.setTag(dto);
					textView.setText(dto.getTitle());
					tvItemDate.setText(dto.getDateTime());
				} else {
					statusView = new View(context);
				}
			}

			return statusView;
		}
	}

	/**
	 * Requests 20 titles after lastnum for this section, with the device's config items, and the
	 * result comes back to dataHandler as ADDMORE_DATA.
	 */
	private void addListData() {
		Map param = new HashMap();
		param.put("action", "list");
		param.put("typeid", this.sectionid);
		param.put("limit", "20");
		param.put("lastArticleId", this.lastnum);
		param.put("imei", this.dbservice.getConfigItem("imei"));
		param.put("version", this.dbservice.getConfigItem("version"));
		param.put("client", this.dbservice.getConfigItem("client"));
		new MoreTitleListAsyncTask().execute(new Map[] { param });
	}

	/**
	 * Requests the first 20 titles without lastArticleId, and the result comes back to dataHandler
	 * as REFRESH_DATA.
	 */
	private void updateListData() {
		List<TitleListDto> list = this.dbservice
				.selectTitleItem(this.sectionid, 10);
		long localtime = new Date().getTime();
		Map param = new HashMap();
		param.put("action", "list");
		param.put("typeid", this.sectionid);
		param.put("limit", "20");
		param.put("imei", this.dbservice.getConfigItem("imei"));
		param.put("version", this.dbservice.getConfigItem("version"));

		param.put("client", this.dbservice.getConfigItem("client"));

		new TitleListAsyncTask().execute(new Map[] { param });
	}

	/**
	 * Shows the progress dialog, then loads the first page. Cached rows are used only when there
	 * are at least 4 of them and the first is under 20 minutes old (1,200,000 ms). Otherwise it
	 * fetches the page and caches it, keeping the cached rows when the fetch gives none.
	 */
	Handler firstDataLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((CustomerSimpleTitleListActivity.this.mProgressDialog != null)
					&& (!CustomerSimpleTitleListActivity.this.mProgressDialog
							.isShowing())) {
				CustomerSimpleTitleListActivity.this.mProgressDialog.show();
			}
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void[] params) {
					Date nowDate = new Date();
					long nowtime = nowDate.getTime();
					Map paramchannel = new HashMap();
					Map param = new HashMap();
					param.put("action", "list");
					param.put("typeid", sectionid);
					param.put("limit", "20");
					param.put("imei", dbservice.getConfigItem("imei"));
					param.put("version", dbservice.getConfigItem("version"));
					param.put("client", dbservice.getConfigItem("client"));
					param.put("position", "location");
					// Reads up to 20 cached titles for the freshness test; with 3 cached rows the
					// network is always asked, even when they are recent.
					List<TitleListDto> list = dbservice.selectTitleItem(
							sectionid, 20);
					List<TitleListDto> data;

					// use the cached list if it is fresher than 20 minutes, or if the network
					// gives no titles
					if ((list != null) && (list.size() >= 4)
							&& (nowtime - Long.parseLong(list.get(0)
									.getLocalDateTime()) < 20 * 60 * 1000)) {
						CustomerSimpleTitleListActivity.this.dataList = list;
					} else {
						// The fetched page is stored before use; an empty or null result falls
						// back to the cached rows.
						data = DataService.getTitleList(param);
						dbservice.insertTitleItem(data);
						CustomerSimpleTitleListActivity.this.dataList = data == null
								|| data.size() == 0 ? list : data;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// No rows at all shows the no-more-data toast and turns paging off through
					// showInfoHandler.
					if ((CustomerSimpleTitleListActivity.this.dataList == null)
							|| (CustomerSimpleTitleListActivity.this.dataList
									.size() == 0))
						CustomerSimpleTitleListActivity.this.showInfoHandler
								.sendEmptyMessage(0);
					else {
						if ((CustomerSimpleTitleListActivity.this.dataList != null)
								&& (CustomerSimpleTitleListActivity.this.dataList
										.size() > 0)) {
							// The last row's id becomes lastnum, so the first scroll to the end
							// asks for the titles after it.
							CustomerSimpleTitleListActivity.this.lastnum = String
									.valueOf(((TitleListDto) CustomerSimpleTitleListActivity.this.dataList
											.get(CustomerSimpleTitleListActivity.this.dataList
													.size() - 1)).getId());
						}
						CustomerSimpleTitleListActivity.this.titleViewadapter = new CustomerSimpleTitleListActivity.TitleViewListAdapter(
								CustomerSimpleTitleListActivity.this
										.getApplicationContext(),
								CustomerSimpleTitleListActivity.this.dataList);
						CustomerSimpleTitleListActivity.this.customListView
								.setAdapter(CustomerSimpleTitleListActivity.this.titleViewadapter);
					}
					if ((CustomerSimpleTitleListActivity.this.mProgressDialog != null)
							&& (CustomerSimpleTitleListActivity.this.mProgressDialog
									.isShowing()))
						CustomerSimpleTitleListActivity.this.mProgressDialog
								.dismiss();
				}
			}.execute(new Void[] { null });
		}
	};;
	/**
	 * Runs on the main thread and receives the results posted by both fetch tasks; it rereads the
	 * hidden-picture setting before building rows.
	 */
	Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			CustomerSimpleTitleListActivity.this.isHiddenPic = NetUtil
					.isHiddenPic(CustomerSimpleTitleListActivity.this);
			Object obj = msg.obj;
			switch (msg.what) {
			// A non-empty refresh removes this section's cached titles and content, stores the new
			// titles, and swaps in a new adapter on the new list.
			case REFRESH_DATA:
				List list = (List) obj;
				if ((list == null) || (list.size() == 0))
					CustomerSimpleTitleListActivity.this.showInfoHandler
							.sendMessage(new Message());
				else {
					// Cached content goes too, so articles are fetched again when tapped after a
					// refresh.
					CustomerSimpleTitleListActivity.this.dbservice
							.removeTitleList(CustomerSimpleTitleListActivity.this.sectionid);
					CustomerSimpleTitleListActivity.this.dbservice
							.removeContentList(CustomerSimpleTitleListActivity.this.sectionid);
					CustomerSimpleTitleListActivity.this.dbservice
							.insertTitleItem(list);
					CustomerSimpleTitleListActivity.this.titleViewadapter = new CustomerSimpleTitleListActivity.TitleViewListAdapter(
							CustomerSimpleTitleListActivity.this
									.getApplicationContext(), list);
					CustomerSimpleTitleListActivity.this.customListView
							.setAdapter(CustomerSimpleTitleListActivity.this.titleViewadapter);
					CustomerSimpleTitleListActivity.this.dataList = list;
					if ((list != null) && (list.size() > 0))
						CustomerSimpleTitleListActivity.this.lastnum = String
								.valueOf(((TitleListDto) list
										.get(list.size() - 1)).getId());
				}
				break;
			case ADDMORE_DATA:
				// Cleared whatever the result is, so a later scroll or tap may send another
				// request.
				CustomerSimpleTitleListActivity.this.requesting = false;
				List<TitleListDto> moreData = (List) obj;
				// An empty page shows the toast and sets enableload to false, which stops further
				// loads until a pull to refresh.
				if ((moreData == null) || (moreData.size() == 0))
					CustomerSimpleTitleListActivity.this.showInfoHandler
							.sendMessage(new Message());
				else
					try {
						CustomerSimpleTitleListActivity.this.titleViewadapter
								.addMoreData(moreData);
						// The last id of the new page moves lastnum forward; an exception here or
						// in addMoreData, such as when no adapter exists yet, is swallowed.
						CustomerSimpleTitleListActivity.this.lastnum = String
								.valueOf((moreData.get(moreData.size() - 1))
										.getId());

					} catch (Exception e) {
					}
			}
		}
	};
	/**
	 * After this, only a pull to refresh re-enables loading.
	 */
	Handler showInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Toast.makeText(CustomerSimpleTitleListActivity.this
					.getApplicationContext(), "没有更多的数据了", Toast.LENGTH_SHORT).show();
			enableload = false;

		}
	};

	/**
	 * Fetches the first page off the main thread and posts it to dataHandler as REFRESH_DATA; the
	 * task's own result is always null.
	 */
	class TitleListAsyncTask extends AsyncTask<Map, String, String> {
		protected String doInBackground(Map[] params) {
			Map param = params[0];
			Message msg = Message.obtain();
			msg.obj = DataService.getTitleList(param);
			msg.what = REFRESH_DATA;
			CustomerSimpleTitleListActivity.this.dataHandler
					.sendMessage(msg);
			return null;
		}
	}

	/**
	 * Fetches the next page off the main thread and posts it to dataHandler as ADDMORE_DATA, which
	 * also clears the requesting flag.
	 */
	class MoreTitleListAsyncTask extends AsyncTask<Map, String, String> {
		protected String doInBackground(Map[] params) {
			Map param = params[0];
			Message msg = Message.obtain();
			msg.obj = DataService.getTitleList(param);
			msg.what = ADDMORE_DATA;
			CustomerSimpleTitleListActivity.this.dataHandler
					.sendMessage(msg);
			return null;
		}

	}
}
