/*
 * Shows one channel's article titles, with images, in a pull-to-refresh list; titles come from the
 * DBService cache and DataService network fetches. onCreate reads the intent extras and config,
 * builds the channel drop-down popup, wires the list listeners in init() and posts to
 * firstDataLoad, which picks the cache or the network. Reaching the footer row appends the page
 * after lastnum through addListDataHandeler, and pulling down replaces the cache and the adapter
 * through updateListDataHandler. Tapping an article caches its content, then opens
 * ContentGalleryActivity; that class's static listRowPos and dataList carry state back, which
 * onResume uses to rebuild the list.
 */
package com.velreto.view.customerstencil;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velreto.dto.ChannelDataDto;
import com.velreto.dto.ContentDto;
import com.velreto.dto.DataTypeDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.ChannelForward;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.DataService;
import com.velreto.util.NetUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.R;
import com.velreto.view.SimpleTitleListActivity;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerComboImageTitleListActivity extends  NightModeActivity {

	public static final int ADDMORE_DATA = 2;
	public static final int REFRESH_DATA = 1;

	/**
	 * Copied from the intent extras in onCreate. _sectionid keys the first load, and _publicName,
	 * _type and _imagePic become the subscription row in onMyChannelClick when no stored channel
	 * record exists.
	 */
	private String _sectionid;
	private String _publicName;
	private String _imagePic;
	private String _type;
	
	private PullToRefreshListView customListView;

	private DBService dbservice = null;

	private MyChannelCommonAdapter mycommonadapter;

	
	/**
	 * True only when the device is off Wi-Fi and the config item "hiddienWIFIMoreData" is "1".
	 * While true, scrolling never loads more pages, but tapping the footer row still does.
	 */
	private boolean hiddienWIFIMoreData = false;

	private int channelType = 0;
	/**
	 * Shared by the load handlers, onResume and the article launcher. TitleViewListAdapter keeps
	 * the list it is given by reference, so addMoreData also grows this list, and the
	 * footer-position check in onItemClick stays aligned with the adapter.
	 */
	public List dataList = new ArrayList();

	private PopupWindow channelpopWindow = null;
	private View channelpopupWindowView = null;

	private ImageView maskimg;

	private TitleViewListAdapter titleViewadapter = null;

	/**
	 * Guards against a second page request while one is running. It is set when a page is queued
	 * and cleared in addListDataHandeler's onPostExecute.
	 */
	private boolean requesting = false;

	/**
	 * Read from the same extra as _sectionid. The paging, refresh, subscribe and article-open code
	 * use this field.
	 */
	private String sectionid = "";

	/**
	 * Becomes false once a page or a refresh comes back empty, which stops further paging. It is
	 * set true again only by pull-to-refresh.
	 */
	private boolean enableload = true;
	/**
	 * Row last opened in the gallery. onResume compares it with ContentGalleryActivity.listRowPos
	 * to decide whether the list must be rebuilt.
	 */
	private int position = 0;
	/**
	 * Id of the last loaded title, kept as a string and sent as lastArticleId for the next page.
	 * It stays empty until a load succeeds.
	 */
	private String lastnum = "";
	private ListView popwindowlistview;
	List<DataTypeDto> channelPopwindowlist;
	/**
	 * Re-read from NetUtil after each load and on resume. While it is true, getView skips image
	 * downloads.
	 */
	private boolean isHiddenPic = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);


		MobclickAgent.onError(this);
		setContentView(R.layout.image_title_listview);

		_sectionid = this.getIntent().getStringExtra("sectionid");
		_publicName = this.getIntent().getStringExtra("publicName");
		_imagePic = this.getIntent().getStringExtra("imagePic");
		_type = this.getIntent().getStringExtra("type");
		String hiddenadd = this.getIntent().getStringExtra("hiddenadd");
		if (hiddenadd != null && hiddenadd.toLowerCase().equals("true")) {
		}
		dbservice = DBService.getSharedDBService(this);
		
		maskimg = (ImageView)findViewById(R.id.maskimg);

		// Holds the caller's list, for example one passed by the channel popup, until
		// firstDataLoad replaces it. It is null when the extra is absent.
		dataList = (List) getIntent().getSerializableExtra("dataList"); // 获得父页的数据
		
		boolean checknet = NetUtil.checkNet(this);
		if (checknet) {
			boolean iswifi = NetUtil.isWIFI(this);
			if (!iswifi) {

			}
		}
		// On mobile data, the first run stores "0", so automatic paging defaults to on. On Wi-Fi
		// the stored setting is ignored.
		if (!NetUtil.isWIFI(this)) {
			String state = dbservice.getConfigItem("hiddienWIFIMoreData");
			if (state == null) {
				dbservice.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}
			if (state!=null && state.equals("1")) {
				hiddienWIFIMoreData = true;
			} else {
				hiddienWIFIMoreData = false;
			}
		} else {
			hiddienWIFIMoreData = false;
		}

		sectionid = this.getIntent().getStringExtra("sectionid");
		channelType = dbservice.getChannelTypeBySectionid(sectionid);

		FrameLayout layout = (FrameLayout) findViewById(R.id.freelook_title);
		
		layout.setVisibility(View.GONE);                                                                

		ImageView triangleWindow = (ImageView) findViewById(R.id.trianglepopwindow);
		triangleWindow.setVisibility(View.VISIBLE);
		triangleWindow.setOnClickListener(channelPopWindowListener);
		
		// Must run before the adapter is set at the next steps, because it is what assigns
		// popwindowlistview.
		initchannelPopupWindow();

		channelPopwindowlist = dbservice.selectMapItemExcludeSinaWeiBo();
		mycommonadapter = new MyChannelCommonAdapter(this,
				channelPopwindowlist);
		popwindowlistview.setAdapter(mycommonadapter);
		
		addpopWinowClickListener();
		
		customListView = (PullToRefreshListView) findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;

		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);
		
		// init() needs customListView, so it comes after the findViewById above.
		init();

		isHiddenPic = NetUtil.isHiddenPic(this);

		// Resetting listRowPos to 0 matches position's starting value of 0. As a result, the
		// onResume that follows onCreate does not rebuild the list from leftover gallery state.
		ContentGalleryActivity.dataList = null;
		ContentGalleryActivity.listRowPos = 0;
		
		// The message is handled after onCreate returns, on the main looper. The AsyncTask it
		// starts then does the cache and network work off the main thread.
		firstDataLoad.sendEmptyMessage(0);
		
	}

	/**
	 * doInBackground sets the dataList field on a worker thread; onPostExecute then reads it on
	 * the main thread to build the adapter.
	 */
	Handler firstDataLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 通过网络获取数据，通过缓存获取数据
			new AsyncTask<Void, Void, Void>() { 
				@Override
				protected Void doInBackground(Void... params) {			
					Date nowDate = new Date();
					long nowtime = nowDate.getTime();
					// Logs the channel entry as publicName and sectionid joined by two
					// underscores.
					DataAnalysis.onEvent(CustomerComboImageTitleListActivity.this, "enterchannel", _publicName+"__"+_sectionid);
					Map requestParamsd = new HashMap();
					requestParamsd.put("action", "list");
					requestParamsd.put("typeid", _sectionid);
					requestParamsd.put("limit", "20");
					requestParamsd.put("imei", dbservice.getConfigItem("imei"));
					requestParamsd.put("version",dbservice.getConfigItem("version"));
					requestParamsd.put("client", dbservice.getConfigItem("client"));
					requestParamsd.put("position", "location");
					
					// Reads up to 20 cached titles. The freshness test below decides whether these
					// are enough.
					List<TitleListDto> list = dbservice.selectTitleItem(_sectionid, 20);

					// The network is used when the cache is missing, holds fewer than 4 items, or
					// its first item was stored 20 * 60 * 1000 = 1,200,000 ms or more ago. Because
					// of short-circuiting, list.get(0) is only read once at least 4 items exist.
					// getLocalDateTime must hold epoch milliseconds as a number string, or
					// parseLong throws. A failed or empty network result keeps the cached list.
					if (list == null || list.size() < 4 || nowtime - Long.parseLong(list.get(0).getLocalDateTime()) >= 20 * 60 * 1000) {
						// 数据库没有找到新闻数据或者太久未更新，请求网络的新数据
						List<TitleListDto> newlist = DataService.getTitleList(requestParamsd);
						dbservice.insertTitleItem(newlist);						
						dataList = newlist == null || newlist.size() == 0 ? list : newlist;
					} else {
						dataList = list;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					isHiddenPic = NetUtil.isHiddenPic(CustomerComboImageTitleListActivity.this);
					
					// When neither cache nor network produced rows, only the network-error toast
					// (what 0) is shown and no adapter is set.
					if (dataList == null || dataList.size() == 0) {
						// 提示获取数据异常
						showInfoHandler.sendEmptyMessage(0);
					} else {
						if (dataList != null && dataList.size() > 0) {
							// For example, if the last of 20 loaded titles has id 1234, lastnum
							// becomes "1234" and the next page asks for titles after it.
							lastnum = String.valueOf(((TitleListDto) dataList.get(dataList.size()-1)).getId());
						}
						titleViewadapter = new TitleViewListAdapter(getApplicationContext(),
								dataList);
						customListView.setAdapter(titleViewadapter);
					}
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}.execute((Void) null);
			
		}
	};

	/**
	 * Loads the page after lastnum from the sectionid and lastnum fields. A null result shows
	 * toast 0 and leaves paging enabled; an empty result disables paging and shows toast 1; any
	 * other result is appended and lastnum advances.
	 */
	Handler addListDataHandeler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Map requestParamsd = new HashMap();
			requestParamsd.put("action", "list");
			requestParamsd.put("typeid", sectionid);
			requestParamsd.put("limit", "20");
			requestParamsd.put("lastArticleId", lastnum);
			requestParamsd.put("imei", dbservice.getConfigItem("imei"));
			requestParamsd.put("version", dbservice.getConfigItem("version"));
			requestParamsd.put("client", dbservice.getConfigItem("client"));
			// 新建线程来加载数据
			new AsyncTask<Map, Void, List>() {
				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPostExecute(List result) {
					isHiddenPic = NetUtil.isHiddenPic(CustomerComboImageTitleListActivity.this);
					
					// Cleared before the result is inspected, so a failed request can be retried
					// by scrolling or tapping again.
					requesting = false;
					if (result == null) {
						// 网络链接超时
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						showInfoHandler.sendEmptyMessage(0);
					} else if (result.size() == 0) {
						// 没有更多的数据了
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					}else {
						// Appending grows the adapter's list, which moves the footer row down by
						// the number of added titles.
						titleViewadapter.addMoreData(result);
						lastnum = String.valueOf(((TitleListDto) result.get(result.size()-1)).getId());
					}
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}.execute(requestParamsd);
		}
	};

	/**
	 * Handles pull-to-refresh by fetching the first page again. Only a non-empty result replaces
	 * the cache, the adapter, dataList and lastnum. On a null or empty result the current list
	 * stays on screen.
	 */
	Handler updateListDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getBoolean("reflush");
			dbservice.selectTitleItem(sectionid,
					10);
			Date nowDate = new Date();
			nowDate.getTime();

			Map requestParamsd = new HashMap();
			requestParamsd.put("action", "list");
			requestParamsd.put("typeid", sectionid);
			requestParamsd.put("limit", "20");
			requestParamsd.put("imei", dbservice.getConfigItem("imei"));
			requestParamsd.put("version", dbservice.getConfigItem("version"));
			requestParamsd.put("client", dbservice.getConfigItem("client"));

			new AsyncTask<Map, Void, List>() {
				@Override
				protected List doInBackground(Map... params) {
					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPostExecute(List result) {
					isHiddenPic = NetUtil.isHiddenPic(CustomerComboImageTitleListActivity.this);
					// Resets the pull header whatever the outcome.
					customListView.onRefreshComplete();
					if (result == null) {
						// 网络链接超时
						showInfoHandler.sendEmptyMessage(0);
					} else if (result.size() == 0) {
						// 没有更多的数据了
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// The section's cached titles and article bodies are removed before
						// insertion, so the cache holds only the fresh page. Opened articles are
						// fetched again afterwards.
						dbservice.removeTitleList(sectionid);
						dbservice.removeContentList(sectionid);
						dbservice.insertTitleItem(result);
						titleViewadapter = new TitleViewListAdapter(
								getApplicationContext(), result);
						customListView.setAdapter(titleViewadapter);
						dataList = result;
						if (result != null && result.size() > 0) {
							lastnum = String.valueOf(((TitleListDto) result.get(result.size()-1)).getId());
						}
					}
				}
			}.execute(requestParamsd);
		}
	};

	/**
	 * what 0 reports a network failure and what 1 reports the end of the data; other values show
	 * nothing. A plain new Message() has what 0, so it gives the failure toast.
	 */
	Handler showInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "网络异常，无法获得数据",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "没有更多的数据了~",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private final Handler showNodataInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(CustomerComboImageTitleListActivity.this, "请求超时 网络不给力哦",
					Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Clears the gallery statics so that a later list screen does not act on this one's row
	 * position or list.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		ContentGalleryActivity.listRowPos = 0;
		ContentGalleryActivity.dataList = null;
		
	}

	// 关闭频道弹出窗口
	public void onchannelpopclose(View target) {
		if (channelpopWindow.isShowing()) {
			channelpopWindow.dismiss();
		}
	}

	// 显示频道弹出窗口
	View.OnClickListener channelPopWindowListener = new View.OnClickListener() {
		public void onClick(View v) {
			channelpopWindow.showAsDropDown(v);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Closes the progress dialog and the popup so neither stays open while the screen is
		// paused.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (channelpopWindow != null && channelpopWindow.isShowing()) {
			channelpopWindow.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		isHiddenPic = NetUtil.isHiddenPic(this);
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (channelpopWindow != null && channelpopWindow.isShowing()) {
			channelpopWindow.dismiss();
		}
		// Rebuilds only when the gallery changed listRowPos from the row that was opened. For
		// example, if row 3 was opened and the gallery returns 7, the list is rebuilt from the
		// gallery's list when it is non-empty and scrolled to row 7. Positions below 4 leave the
		// list at the top.
		if (position != ContentGalleryActivity.listRowPos) {

			if (ContentGalleryActivity.dataList!=null && ContentGalleryActivity.dataList.size()!=0){
				dataList = ContentGalleryActivity.dataList;
			}
			titleViewadapter = new TitleViewListAdapter(
					getApplicationContext(), dataList);
			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			if (ContentGalleryActivity.listRowPos >= 4) {
				customListView.setSelection(ContentGalleryActivity.listRowPos);
			}
			// The statics are consumed once, so a later resume does not scroll again.
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;

		}
	}

	public void init() {
		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Keeps the widget's firstItemIndex equal to the top visible row on every scroll.
				customListView.firstItemIndex = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(
					final AbsListView absListView, int scrollState) {
				// The last position is the footer row, because the adapter counts one more row
				// than it has titles. Reaching it queues a page only when automatic paging is
				// allowed and more data is expected.
				if (!hiddienWIFIMoreData && absListView.getLastVisiblePosition() == absListView
						.getCount() - 1 && enableload) {
					if (!requesting) {
						// 为ListView底部添加加载提示
						TextView textView = (TextView) absListView
								.findViewById(R.id.textView);
						textView.setText("加载中....");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("sectionid", sectionid);
						msg.setData(data);

						addListDataHandeler.sendMessage(msg);
						// Set right after queuing. The handler runs later on the main looper, so
						// no second request can start in between.
						requesting = true;
					}
				}else if (!hiddienWIFIMoreData && absListView.getLastVisiblePosition() == absListView
						.getCount() - 1 && !enableload) {
					TextView textView = (TextView) absListView
							.findViewById(R.id.textView);
					textView.setText("没有更多数据了");
				}
			}
		});

		// 设置刷新时动作
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A refresh may find new data, so paging is re-enabled before the request.
				enableload = true;
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("sectionid", sectionid);
				data.putBoolean("reflush", true);
				msg.setData(data);
				updateListDataHandler.sendMessage(msg);
			}
		});

		// ListView点击监听
		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// This compares the clicked position with dataList.size() plus one. With 20 items,
				// a click at position 21 asks for the next page, but only while enableload is
				// still true and no page is on its way.
				if ((position - 1) == dataList.size() && enableload && !requesting) {
					requesting = true;
					TextView textView = (TextView) view
							.findViewById(R.id.textView);
					textView.setText("加载中....");

					// The background step only posts to addListDataHandeler, which runs on the
					// main thread where it was created and starts its own fetch.
					new AsyncTask<Void, Void, Void>() { 
						@Override
						protected Void doInBackground(Void... params) {			

							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("sectionid", sectionid);
							msg.setData(data);
							addListDataHandeler.sendMessage(msg);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute((Void) null);
					
				} else if ((position - 1) == dataList.size() && !enableload) {
					TextView textView = (TextView) view
							.findViewById(R.id.textView);
					textView.setText("没有更多数据了");
				}else {
					// 点击标签
					onItemClickByTitleView(adapterView, view, position, id);
				}
			}
		});
	}

	/**
	 * Hides the mask layout and mask image together.
	 */
	public void hiddenmask(View OnClickMenu) {
		findViewById(R.id.masklayout).setVisibility(View.GONE);
		maskimg.setVisibility(View.GONE);

	}


	/**
	 * Subscribes to the current channel by adding it at position count + 1; with 5 subscribed
	 * channels it goes in as number 6. A stored channel record is preferred; otherwise the intent
	 * extras are used with an empty URL. The add button is then hidden.
	 */
	public void onMyChannelClick(View target) {

		ChannelDataDto channelselect = dbservice.getChannelItem(sectionid);
		int number = dbservice.selectMapItemNumber() + 1;
		if (channelselect != null) {
			dbservice.insertMapItem(channelselect.getSectionId(),
					channelselect.getType(), channelselect.getImgPic(),
					channelselect.getName(), channelselect.getUrl(), number);

			Toast.makeText(getApplicationContext(),
					"订阅'" + channelselect.getName() + "'频道成功！",
					Toast.LENGTH_SHORT).show();
		} else {
			dbservice.insertMapItem(_sectionid, _type, _imagePic, _publicName, "",
					number);

			Toast.makeText(getApplicationContext(),
					"订阅'" + _publicName + "'频道成功！",
					Toast.LENGTH_SHORT).show();
		}
		Button btn = (Button) findViewById(R.id.add);
		btn.setVisibility(View.GONE);

	}

	/**
	 * Rows without a tvItemDesc view are ignored. For an article row, the TitleListDto tag set in
	 * getView identifies the article.
	 */
	private void onItemClickByTitleView(final AdapterView<?> adapterView,
			final View view, final int position, final long id) {
		final TextView tvItemDesc = (TextView) view
				.findViewById(R.id.tvItemDesc);

		if (tvItemDesc != null) {
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					TitleListDto dto = (TitleListDto) tvItemDesc.getTag();

					if (dto == null) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} else {
						// Content is fetched and stored only when it is not cached. The gallery is
						// opened whether or not that fetch succeeds.
						ContentDto result = dbservice.selectContext(sectionid,
								String.valueOf(dto.getId()));

						if (result == null) {
							Map requestParamsd = new HashMap();
							requestParamsd.put("typeid", sectionid);
							requestParamsd.put("articleId",
									String.valueOf(dto.getId()));
							requestParamsd.put("imei",
									dbservice.getConfigItem("imei"));
							requestParamsd.put("version",
									dbservice.getConfigItem("version"));
							requestParamsd.put("client",
									dbservice.getConfigItem("client"));
							requestParamsd.put("action", "content");
							
							ContentDto contentdto =DataService.getContentData(requestParamsd);
							if (contentdto!=null){
								dbservice.insertContent(contentdto);
							}
						}
						Intent it = new Intent(CustomerComboImageTitleListActivity.this,ContentGalleryActivity.class);
						it.putExtra("sectionid", sectionid);
						it.putExtra("dataList", (Serializable) dataList);
						it.putExtra("id", String.valueOf(dto.getId()));
						it.putExtra("publicName", _publicName);
						// The static and the field get the same row, so onResume rebuilds only if
						// the gallery moves listRowPos away from it.
						ContentGalleryActivity.listRowPos = position;
						
						CustomerComboImageTitleListActivity.this.position = position;
						startActivity(it);

					}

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
	}

	/** 初始化弹出菜单 */
	private void initchannelPopupWindow() {
		// Builds a focusable, full-screen popup whose list allows multiple choices. Outside
		// touches are accepted, and the list is registered for a context menu.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		channelpopupWindowView = layoutInflater.inflate(
				R.layout.channelpopwindow, null);
		channelpopWindow = new PopupWindow(channelpopupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		popwindowlistview = (ListView) channelpopupWindowView
				.findViewById(R.id.popwindowlistview);

		popwindowlistview.setItemsCanFocus(true);
		popwindowlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		channelpopWindow.setOutsideTouchable(true);
		channelpopWindow.setFocusable(true);

		channelpopWindow.setTouchable(true);
		channelpopWindow.update();
this.registerForContextMenu(popwindowlistview);

	}

	private void addpopWinowClickListener() {
		// The view tag is the DataTypeDto set by MyChannelCommonAdapter.getView. The channel's
		// titles are loaded on a plain thread and the matching screen is opened, after which this
		// activity finishes.
		popwindowlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final DataTypeDto channelselect = (DataTypeDto) view.getTag();
				
				if (mProgressDialog != null
						&& !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
				
				new Thread() {
					@Override
					public void run() {
						
							// This local list shadows the dataList field, so the field is
							// untouched; the selected channel's titles reach the next screen only
							// through the intent extra.
							List<TitleListDto> dataList = dbservice
									.selectTitleItem(				
											channelselect.getSectionid(), 20);
							Date nowDate = new Date();
							long nowtime = nowDate.getTime();

							Map requestParamsd = new HashMap();
							requestParamsd.put("action", "list");
							requestParamsd.put("typeid", channelselect.getSectionid());
							requestParamsd.put("limit", "20");
							requestParamsd.put("imei", dbservice.getConfigItem("imei"));
							requestParamsd.put("version", dbservice
									.getConfigItem("version"));
							requestParamsd.put("client", dbservice
									.getConfigItem("client"));

							int channelType = dbservice
									.getChannelTypeBySectionid(channelselect.getSectionid());
							// 0、1、2、5、6 为列表类频道，4 为链接频道
							if (channelType == ChannelForward.TYPE_NEWS
									|| channelType == ChannelForward.TYPE_NEWS_1
									|| channelType == ChannelForward.TYPE_NEWS_2
									|| channelType == ChannelForward.TYPE_IMAGE_LIST
									|| channelType == ChannelForward.TYPE_PIC_LIST) {
								// The cache is kept when it has at least 4 titles and the first
								// was stored less than 1,200,000 ms ago. For example, stored
								// 600,000 ms ago keeps it, and stored 1,500,000 ms ago triggers a
								// fetch.
								if ((dataList.size() >= 4
										&& (nowtime - Long
												.parseLong(dataList.get(0)
														.getLocalDateTime())) < 20 * 60 * 1000)) {
									// 缓存未过期，直接使用缓存
								} else {
									List<TitleListDto> list = DataService.getTitleList(requestParamsd);
									if (list == null || list.size() == 0) {
										// 直接使用缓存
									}
									else {
										// A non-empty fetch replaces the channel's cached titles
										// and article bodies; an empty or failed fetch keeps the
										// cache.
										dbservice.removeTitleList(channelselect.getSectionid());
										dbservice.removeContentList(channelselect.getSectionid());
										dbservice.insertTitleItem(list);
										dataList = list;
									}
								}

								// Fewer than 4 titles counts as a failure here, the same threshold
								// used by the freshness check.
								if (dataList == null || dataList.size() < 4) {
									if (mProgressDialog != null && mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
									// 提示获取数据异常
									showInfoHandler.sendMessage(new Message());
								} else if (channelType == ChannelForward.TYPE_IMAGE_LIST) {
									// An image-list channel reopens this same activity for the new
									// section; the current one finishes.
									Intent it = new Intent(
											CustomerComboImageTitleListActivity.this,
											CustomerComboImageTitleListActivity.class);
									it.putExtra("sectionid", channelselect.getSectionid());
									it.putExtra("publicName", channelselect.getName());
									it.putExtra("type", channelselect.getType());
									it.putExtra("dataList", (Serializable) dataList);
									it.putExtra("publicName", channelselect.getName());
									startActivity(it);
									CustomerComboImageTitleListActivity.this.finish();

								} else if (channelType == ChannelForward.TYPE_PIC_LIST) {
									Intent it = new Intent(
											CustomerComboImageTitleListActivity.this,
											CustomerPicTitleListActivity.class);
									it.putExtra("sectionid", channelselect.getSectionid());
									it.putExtra("publicName", channelselect.getName());
									it.putExtra("imagePic", channelselect.getPic());
									it.putExtra("type", channelselect.getType());
									it.putExtra("dataList", (Serializable) dataList);
									startActivity(it);
									CustomerComboImageTitleListActivity.this
											.finish();
								} else {
									Intent it = new Intent(
											CustomerComboImageTitleListActivity.this,
											SimpleTitleListActivity.class);
									it.putExtra("sectionid", channelselect.getSectionid());
									it.putExtra("dataList", (Serializable) dataList);
									it.putExtra("publicName", channelselect.getName());
									startActivity(it);
									CustomerComboImageTitleListActivity.this
											.finish();
								}

							} else if (channelType == ChannelForward.TYPE_WEB) {
								Intent it = new Intent(
										CustomerComboImageTitleListActivity.this,
										WebBrowserActivity.class);
								it.putExtra("URL", channelselect.getUrl());
								it.putExtra("sectionid", channelselect.getSectionid());
								it.putExtra("publicName", channelselect.getName());
								startActivity(it);
								CustomerComboImageTitleListActivity.this
										.finish();
							}
						
					}
				}.start();
			}
			
		});

	}

	/**
	 * MyChannel通用数据适配器
	 */
	public class MyChannelCommonAdapter extends BaseAdapter {
		/**
		 * Holds only the most recently inflated row; getView builds a new row on every call.
		 */
		private View statusView = null;
		/**
		 * Keeps the caller's list by reference when it is non-null.
		 */
		public List<DataTypeDto> alls = new ArrayList<DataTypeDto>();
		private Context context;

		public MyChannelCommonAdapter(Context con, List<DataTypeDto> list) {
			if (list != null) {
				this.alls = list;
			}
			this.context = con;

		}

		@Override
		public int getCount() {
			return alls.size();
		}

		@Override
		public Object getItem(int position) {
			return alls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// getId must be a decimal integer string, or parseInt throws.
			return Integer.parseInt(alls.get(position).getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			statusView = LayoutInflater.from(this.context).inflate(
					R.layout.mychannelselecttypeitem, null);
			TextView tvItemTitle = (TextView) statusView
					.findViewById(R.id.tvItemTitle);

			DataTypeDto dto = alls.get(position);

			tvItemTitle.setText(dto.getName());
			// The DataTypeDto tag is what the popup click listener reads back.
			statusView.setTag(dto);
			return statusView;
		}

	}

	/**
	 * Shows the titles plus one trailing footer row. alls is the caller's list, not a copy, so
	 * appending here changes that list too.
	 */
	public class TitleViewListAdapter extends BaseAdapter {
		private List<TitleListDto> alls = new ArrayList<TitleListDto>();
		private Context context;

		private LayoutInflater inflater;


		public TitleViewListAdapter(Context con, List<TitleListDto> list) {
			if (list != null) {
				this.alls = list;
			}
			this.context = con;
			inflater = CustomerComboImageTitleListActivity.this.getLayoutInflater();

		}
		public int getCount() {
			// One extra row for the footer: with 20 titles the count is 21, positions 0–19 are
			// titles and 20 is the footer.
			return alls.size() + 1;
		}

		public long getItemId(int index) {
			// Returns -1 for index 0 and for the footer. For example, with 20 titles, index 5
			// returns that title's id, while 0 and 20 return -1.
			return (index > 0 && index < (getCount() - 1)) ? alls.get(index)
					.getId() : -1;
		}

		public Object getItem(int position) {
			// Valid only for title positions, since the footer has no element in alls.
			return alls.get(position);
		}

		/**
		 * 为列表增加新的数据
		 * 
		 * @param moreStatus
		 */
		public void addMoreData(List<TitleListDto> moreStatus) {
			alls.addAll(moreStatus);
			notifyDataSetChanged();
		}

		/**
		 * Finds each child view lazily on the first call to its getter and caches it, so a
		 * recycled row searches its views once.
		 */
		public class ViewHolder {
			private View baseView;
			public TextView tvItemTitle;
			public TextView tvActor;
			public TextView tvDirector;
			public TextView tvType;
			public TextView tvItemDate;
			public TextView tvItemDesc;
			public ImageView itemPortrait1;

			public ViewHolder(View baseView) {
				this.baseView = baseView;
			}

			public TextView getTvItemTitle() {
				if (tvItemTitle == null) {
					tvItemTitle = (TextView) baseView
							.findViewById(R.id.tvItemTitle);
				}
				return tvItemTitle;
			}
			
			public TextView getTvActor() {
				if (tvActor == null) {
					tvActor = (TextView) baseView
							.findViewById(R.id.tvActor);
				}
				return tvActor;
			}
			
			public TextView getTvType() {
				if (tvType == null) {
					tvType = (TextView) baseView
							.findViewById(R.id.tvType);
				}
				return tvType;
			}

			public TextView getTvItemDesc() {
				if (tvItemDesc == null) {
					tvItemDesc = (TextView) baseView
							.findViewById(R.id.tvItemDesc);
				}
				return tvItemDesc;
			}

			public TextView getTvItemDirector() {
				if (tvDirector == null) {
					tvDirector = (TextView) baseView.findViewById(R.id.tvDirector);
				}
				return tvDirector;
			}
			
			public TextView getTvItemDate() {
				if (tvItemDate == null) {
					tvItemDate = (TextView) baseView.findViewById(R.id.tvItemDate);
				}
				return tvItemDate;
			}

			public ImageView getItemPortrait() {
				if (itemPortrait1 == null) {
					itemPortrait1 = (ImageView) baseView
							.findViewById(R.id.vw_ItemPortrait1);
				}
				return itemPortrait1;
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The footer row is inflated fresh each time and never uses convertView.
			if (position == getCount()-1 && getCount() != 1) {
				View statusView = LayoutInflater.from(this.context).inflate(
						R.layout.list_moreitems, null);
				
				TextView textView = (TextView) statusView
				.findViewById(R.id.textView);
				textView.setText("显示下20条");
				return statusView;
				
			}

			TitleListDto dto = alls.get(position);
			View view = convertView;
			ViewHolder viewCache;
			
			// A recycled view is reused only if it has vw_ItemPortrait1; any other view, such as
			// one not built from image_title_listitem, is replaced by a new row.
			if (view == null
					|| view.findViewById(R.id.vw_ItemPortrait1) == null) {
				view = inflater.inflate(
						R.layout.image_title_listitem,
						null);
				viewCache = new ViewHolder(view);
				view.setTag(viewCache);
			} else {
				// 不用新构建view
				viewCache = (ViewHolder)convertView.getTag();
				// Puts back the placeholder so a recycled row does not show the previous title's
				// image while the new one downloads.
				viewCache.getItemPortrait().setImageResource(R.drawable.imagebackground);
			}
			
			TextView tvItemTitle = viewCache.getTvItemTitle();
			TextView tvType = viewCache.getTvType();
			TextView tvActor = viewCache.getTvActor();
			TextView tvItemDirector = viewCache.getTvItemDirector();
			TextView tvItemDate = viewCache.getTvItemDate();
			TextView tvItemDesc = viewCache.getTvItemDesc();
			
			ImageView itemPortrait1 = viewCache
					.getItemPortrait();

			


			boolean emptyImgurl = false;
			// A picture counts as missing when it is null, blank, or the literal text "null".
			if (dto.getPic() == null || dto.getPic().trim().equals("null") || dto.getPic().trim().equals("")) {
				emptyImgurl = true;
			} else {
				emptyImgurl = false;
			}
			
			// Extensions are matched anywhere in the lowercased URL, so "a.JPG?x=1" qualifies. The
			// image is downloaded only while isHiddenPic is false.
			if (!emptyImgurl && (dto.getPic().toLowerCase().indexOf(".jpg") != -1 ||dto.getPic().toLowerCase().indexOf(".jpeg")  != -1 || dto.getPic().toLowerCase().indexOf(".gif") != -1 || dto.getPic().toLowerCase().indexOf(".png") != -1 || dto.getPic().toLowerCase().indexOf(".pic") != -1 )){
				itemPortrait1.setVisibility(View.VISIBLE);
				if (!isHiddenPic){
					imageDownloader.download(dto.getPic(), itemPortrait1);
				}
			}
			tvItemTitle.setText(dto.getTitle().trim());
			tvItemDate.setText(dto.getDateTime());
			
			// Exactly four parts split on the full-width comma, such as "a，b，c，d", fill the
			// director, actor, type and date fields; the fourth replaces the date set above. Any
			// other count shows the whole trimmed description instead.
			String[] content = dto.getDescription().split("，");
			if (content.length == 4) {
				tvItemDesc.setVisibility(View.GONE);
				tvItemDirector.setVisibility(View.VISIBLE);
				tvActor.setVisibility(View.VISIBLE);
				tvType.setVisibility(View.VISIBLE);
				tvItemDate.setVisibility(View.VISIBLE);
			    
				tvItemDirector.setText(content[0]);
				tvActor.setText(content[1]);
				tvType.setText(content[2]);
				tvItemDate.setText(content[3]);
			} else {
				tvItemDirector.setVisibility(View.GONE);
				tvActor.setVisibility(View.GONE);
				tvType.setVisibility(View.GONE);
				tvItemDate.setVisibility(View.GONE);
				tvItemDesc.setVisibility(View.VISIBLE);
				tvItemDesc.setText(dto.getDescription().trim());
			}
			// The tag is set on every title row, even when the view is hidden;
			// onItemClickByTitleView reads it to find the tapped article.
			tvItemDesc.setTag(dto);
			return view;
		}

	}

}
