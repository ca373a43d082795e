/*
 * Shows one section's titles as a paged, pull-to-refresh list and opens the gallery screen for a
 * tapped title. onAttach must run first, because it sets the host callback and the database
 * service that every later step uses. Refresh and the first load replace the list and the
 * section's cached rows. Load-more uses the last item's id as a cursor and appends the next 20
 * items, with the requesting flag allowing only one page at a time. A tap makes sure the article
 * is stored locally, then passes the list and row to ContentGalleryActivity through static fields
 * that onResume reads back.
 */
package com.velreto.view.fragment;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ContentDto;
import com.velreto.dto.DataTypeDto;
import com.velreto.dto.TitleListDto;
import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.service.DBService;
import com.velreto.service.DataService;
import com.velreto.util.NetUtil;
import com.velreto.view.ContentGalleryActivity;
import com.velreto.view.R;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class TitleListFragment extends BaseFragment {

	public static final int ADDMORE_DATA = 2;

	public static final int REFRESH_DATA = 1;

	private static final String KEY_TYPE_ID = "typeid";

	private static final String KEY_TYPE_TITLE = "channelName";

	/**
	 * Stores the section id under typeid and the display name under channelName. onCreateView
	 * reads the section id back as sectionid, and a tap forwards the name as the publicName extra.
	 */
	public static TitleListFragment newFragment(String typeid,
			String publicName) {

		TitleListFragment titleListFragment = new TitleListFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TYPE_ID, typeid);
		args.putString(KEY_TYPE_TITLE, publicName);
		titleListFragment.setArguments(args);
		return titleListFragment;
	}

	/**
	 * The host activity must implement this. onAttach casts to it, the adapter takes its inflater
	 * from it, and the tap task shows and hides the progress dialog through it.
	 */
	public interface TitleListFragmentCallback {

		void showProgressDialog();

		void dismissProgressDialog();
		
		LayoutInflater getLayoutInflater();

	}

	private String _imagePic;

	private String _sectionid;

	private String _type;

	/**
	 * When true, reaching the bottom by scrolling never requests a page. onAttach sets it only
	 * when the device is off Wi-Fi and the stored config value is "1".
	 */
	private boolean hiddienWIFIMoreData = false;

	private int channelType = 0;// 频道的类型

	private TitleListFragmentCallback callback;

	/**
	 * The adapter built from this list holds the same object, so pages appended through
	 * addMoreData also grow this list. A refresh replaces it, and onResume may replace it with the
	 * gallery's list.
	 */
	public List dataList = new ArrayList();

	private PullToRefreshListView customListView;

	private TitleViewListAdapter titleViewadapter = null;

	private DBService mDBService;

	/**
	 * Set when a page request is sent and cleared when its result arrives, so a scroll or a footer
	 * tap sends nothing while a page is still pending.
	 */
	private boolean requesting = false;

	private String sectionid = "";// 栏目id

	List<DataTypeDto> channelPopwindowlist;

	/**
	 * Turns false after the server returns an empty page, so the footer shows the end message.
	 * Only a refresh sets it back to true.
	 */
	private boolean enableload = true;

	/**
	 * Row position of the last opened item. onResume compares it with
	 * ContentGalleryActivity.listRowPos to tell whether the gallery changed the row.
	 */
	private int position = 0;

	/**
	 * Id of the last loaded item, sent as lastArticleId so the next page starts after it. An empty
	 * value is sent if nothing has been loaded.
	 */
	private String lastnum = "";

	/**
	 * When true, rows reserve space for their picture but never download it. It is re-read from
	 * NetUtil after each page arrives.
	 */
	private boolean isHiddenPic = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// A host that does not implement the callback fails here rather than later, on the first
		// inflate or dialog call.
		try {
			this.callback = (TitleListFragmentCallback) activity;
		} catch (ClassCastException e) {
			
			throw new RuntimeException(
					"TitleListFragment的外部Activity必须实现TitleListFragmentCallback");
		}
		
		isHiddenPic = NetUtil.isHiddenPic(activity);
		mDBService = DBService.getSharedDBService(activity);
		// Off Wi-Fi, the config item is created as "0" on first use, so the load-more block stays
		// off until the stored value is "1".
		if (!NetUtil.isWIFI(activity)) {
			String state = mDBService.getConfigItem("hiddienWIFIMoreData");
			if (state == null) {
				mDBService.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}
			if (state != null && state.equals("1"))
				hiddienWIFIMoreData = true;
			else
				hiddienWIFIMoreData = false;
		} else {
			hiddienWIFIMoreData = false;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.title_list_fragment, null);

		DisplayMetrics dm = new DisplayMetrics();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		sectionid = getArguments().getString(KEY_TYPE_ID);

		channelType = mDBService.getChannelTypeBySectionid(sectionid);

		// If the fragment instance kept its list across a view rebuild, the load-more cursor
		// continues from the last kept item.
		if (dataList != null && dataList.size() > 0) {

			lastnum = String.valueOf(((TitleListDto) dataList
					.get(dataList.size() - 1)).getId());
		}

		customListView = (PullToRefreshListView) rootView
				.findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;

		// On a first create the list is empty and getCount returns 0, so no footer shows until the
		// refresh below fills it.
		titleViewadapter = new TitleViewListAdapter(getActivity(), dataList);

		customListView.setAdapter(titleViewadapter);
		// Clears the static handoff so onResume does not pick up a list left over from an earlier
		// gallery visit.
		ContentGalleryActivity.dataList = null;
		ContentGalleryActivity.listRowPos = 0;

		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// PullToRefreshListView reads this index to decide whether a downward drag should
				// start a refresh.
				customListView.firstItemIndex = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 判断滚动到底部
				if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == (view.getCount() - 1) && enableload) {

					// The branch is taken when the last visible row is the footer. Marking
					// requesting right after sending keeps repeated scroll-state changes from
					// queuing duplicate pages.
					if (!requesting) {
						((TextView) view.findViewById(R.id.textView))
								.setText("加载中....");
						Message msg = new Message();
						Bundle data = new Bundle();

						data.putString("sectionid", sectionid);
						msg.setData(data);
						addListDataHandeler.sendMessage(msg);

						requesting = true;
					}
				} else if (!hiddienWIFIMoreData && view.getLastVisiblePosition() == (view
						.getCount() - 1) && !enableload) {
					((TextView) view.findViewById(R.id.textView))
							.setText("没有更多数据了");
				}
			}

		});

		customListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					public void onRefresh() {

						// A refresh reopens paging even after an earlier empty page, and it
						// reloads from the first page because no lastArticleId is sent.
						enableload = true;
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("sectionid", sectionid);
						data.putBoolean("reflush", true);
						msg.setData(data);
						updateListDataHandler.sendMessage(msg);

					}
				});

		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// List positions run one ahead of dataList, and the footer sits after the last
				// item. With 20 items the footer is at position 21, which gives index 20, equal to
				// size().
				int index = position - 1;
				if (index == dataList.size() && enableload) {// 点击了底部的加载更多
					// Like a scroll to the bottom, a tap sends nothing while a page is on its way.
					if (requesting)
						return;
					requesting = true;
					((TextView) view.findViewById(R.id.textView))
							.setText("加载中....");
					// The background task only posts to addListDataHandeler. That handler was
					// created on the main thread, so the request and its UI updates still start
					// there.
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

						}

					}.execute((Void) null);
				} else if (index == dataList.size() && !enableload) {
					((TextView) view.findViewById(R.id.textView))
							.setText("没有更多数据了");
				} else {

					// If the executor refuses the tap task, the tap is dropped.
					try {
						onItemClickByTitleView(parent, view, position, id);
					} catch (RejectedExecutionException e) {

					}
				}
			}
		});

		// Every view creation starts with a full refresh, just as a pull does.
		enableload = true;
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("sectionid", sectionid);
		data.putBoolean("reflush", true);
		msg.setData(data);
		updateListDataHandler.sendMessage(msg);

		return rootView;
	}

	public void onPause() {

		super.onPause();
	}

	public void onResume() {

		super.onResume();

		// The rows differ only after a gallery visit has moved listRowPos. In that case the
		// gallery's list, if it is not empty, replaces the local one, and the adapter is rebuilt
		// on it.
		if (position != ContentGalleryActivity.listRowPos) {

			if ((ContentGalleryActivity.dataList != null && ContentGalleryActivity.dataList
					.size() != 0)) {
				this.dataList = ContentGalleryActivity.dataList;
			}

			titleViewadapter = new TitleViewListAdapter(getActivity(), dataList);

			titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			// Rows 0 to 3 are left at the top position, and only later rows are scrolled to.
			if (ContentGalleryActivity.listRowPos >= 4) {
				customListView
						.setSelection(ContentGalleryActivity.listRowPos);
			}
			// Resets the handoff and the local position so the next resume without a gallery visit
			// skips this block.
			ContentGalleryActivity.listRowPos = 0;
			ContentGalleryActivity.dataList = null;
			position = 0;
		}
	}

	/**
	 * Requests the page after lastnum with a limit of 20. The device and client values come from
	 * the database config. The network call runs in an AsyncTask.
	 */
	Handler addListDataHandeler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("lastArticleId", lastnum);
			param.put("imei", mDBService.getConfigItem("imei"));
			param.put("version", mDBService.getConfigItem("version"));
			param.put("client", mDBService.getConfigItem("client"));

			new AsyncTask<Map, Void, List>() {

				@Override
				protected List doInBackground(Map[] params) {

					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(List result) {

					// The flag is cleared before the activity check, so a late result still lets
					// the next request go out.
					requesting = false;
					// A page that arrives after the screen has closed has nowhere to show.
					if (getActivity() == null)
						return;
					isHiddenPic = NetUtil.isHiddenPic(getActivity());
					// A null result means the request failed and gets message 0. An empty list
					// means there are no more pages, so it turns paging off and gets message 1.
					if (result == null) {
						showInfoHandler.sendEmptyMessage(0);
					} else if (result.size() == 0) {
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// Appending also grows dataList, because the adapter shares that list. The
						// cursor then moves to the last id of this page.
						titleViewadapter.addMoreData(result);
						lastnum = String.valueOf(((TitleListDto) result
								.get(result.size() - 1)).getId());
					}

				}

			}.execute(new Map[] { param });

		}
	};

	/**
	 * Loads the first page with no cursor. On success it replaces the list, the adapter and the
	 * section's cached titles and contents.
	 */
	Handler updateListDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			boolean reflush = data.getBoolean("reflush");

			mDBService.selectTitleItem(sectionid, 10);

			Date nowDate = new Date();
			nowDate.getTime();

			Map param = new HashMap();
			param.put("action", "list");
			param.put("typeid", sectionid);
			param.put("limit", "20");
			param.put("imei", mDBService.getConfigItem("imei"));
			param.put("version", mDBService.getConfigItem("version"));
			param.put("client", mDBService.getConfigItem("client"));

			new AsyncTask<Map, Void, List>() {

				@Override
				protected List doInBackground(Map[] params) {

					return DataService.getTitleList(params[0]);
				}

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(List result) {

					// Ends the pull animation before the activity check, so the header does not
					// stay in the refreshing state.
					customListView.onRefreshComplete();
					if (getActivity() == null)
						return;
					isHiddenPic = NetUtil.isHiddenPic(getActivity());
					if (result == null) {
						showInfoHandler.sendEmptyMessage(0);
					} else if (result.size() == 0) {
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// The section's old titles and contents are deleted before the new titles
						// are stored, so the cache holds only this first page.
						mDBService.removeTitleList(sectionid);
						mDBService.removeContentList(sectionid);
						mDBService.insertTitleItem(result);

						// The new adapter and dataList share the result list, so later appends
						// reach both.
						titleViewadapter = new TitleViewListAdapter(
								getActivity().getApplicationContext(), result);
						customListView.setAdapter(titleViewadapter);

						dataList = result;

						if (result != null && result.size() > 0)
							lastnum = String.valueOf(((TitleListDto) result
									.get(result.size() - 1)).getId());
					}
				}
			}.execute(new Map[] { param });

		}
	};

	/**
	 * what 0 shows the network error and 1 shows the no-more-data message.
	 */
	Handler showInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity().getApplicationContext(), "网络异常，无法获得数据", Toast.LENGTH_SHORT)
						.show();

				break;
			case 1:
				Toast.makeText(getActivity().getApplicationContext(), "没有更多的数据了~", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Shows a timeout toast for any message it receives.
	 */
	private final Handler showNodataInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getActivity(), "请求超时 网络不给力哦", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Binds title rows and one extra footer row that loads more. Row images come from
	 * ImageDownloadLocation, and a ViewHolder kept in each row's tag caches its views.
	 */
	public class TitleViewListAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater inflater;

		private ImageDownloadLocation imageDownloader;

		private List<TitleListDto> alls = null;

		public TitleViewListAdapter(Context con, List<TitleListDto> list) {

			if (list != null)
				alls = list;
			this.context = con;

			inflater = TitleListFragment.this.callback.getLayoutInflater();
			imageDownloader = ImageDownloadLocation.getInstance(getActivity());

		}

		@Override
		public int getCount() {

			// The footer is counted only when there is data. For example, 20 items give 21 rows,
			// and an empty or null list gives 0 rows with no footer.
			return alls != null && alls.size() > 0 ? alls.size() + 1 : 0;
		}

		/**
		 * Marks every row with this id as read, so it is drawn grey the next time it is bound.
		 * Exceptions, such as a null list, are swallowed.
		 */
		public void updateIsRead(int id) {

			try {

				for (int i = 0; i < alls.size(); i++) {
					if (alls.get(i).getId() == id) {
						alls.get(i).setIsread("1");
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public long getItemId(int index) {

			return index > 0 && index < getCount() - 1 ? alls.get(index).getId()
					: -1;
		}

		@Override
		public Object getItem(int position) {

			return alls.get(position - 1);
		}

		/**
		 * Appends to the list the adapter was built with and redraws the rows.
		 */
		public void addMoreData(List<TitleListDto> moreStatus) {

			alls.addAll(moreStatus);
			notifyDataSetChanged();
			System.gc();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View layout = null;
			// The last row is the footer. A count of 1 cannot occur, since getCount is either 0 or
			// at least 2.
			if (position == getCount() - 1 && getCount() != 1) {

				layout = inflater.inflate(R.layout.list_moreitems, null);
				layout.findViewById(R.id.ly_container).setBackgroundColor(Color.parseColor("#fff8f8f8"));
				((TextView) layout.findViewById(R.id.textView))
						.setText("显示下20条");

			} else {
				TitleListDto data = alls.get(position);
				// A recycled footer view has no portrait view, so a new item layout is inflated
				// instead of reusing it.
				if (convertView == null
						|| convertView.findViewById(R.id.vw_ItemPortrait1) == null) {

					layout = inflater.inflate(R.layout.titlelistitem, null);
					ViewHolder viewCache = new ViewHolder(layout);
					layout.setTag(viewCache);
				} else {
					layout = convertView;
					ViewHolder viewCache = (ViewHolder) convertView.getTag();
					// Puts the default image back before rebinding, so a reused row does not show
					// the previous item's picture while the new one downloads.
					viewCache.getItemPortrait().setImageResource(
							R.drawable.channelimagedefault);
				}
				TextView textView = ((ViewHolder) layout.getTag())
						.getTextView();
				TextView contextView = ((ViewHolder) layout.getTag())
						.getContextView();
				TextView tvItemDate = ((ViewHolder) layout.getTag())
						.getTvItemDate();
				ImageView itemPortrait1 = ((ViewHolder) layout.getTag())
						.getItemPortrait();
				ImageView jinbipic = ((ViewHolder) layout.getTag())
						.getJINBI();
				
				boolean noPic = false;

				// A picture value that is null, blank or the text "null" counts as no picture.
				if (data.getPic() == null || data.getPic().trim().equals("null")
						|| data.getPic().trim().equals("")) {

					noPic = true;
				}

				if (!noPic) {// 是否显示图片

					// Only links containing one of these extensions show the image view. Any other
					// link hides it, just like having no picture.
					if (data.getPic().toLowerCase().indexOf(".jpg") != -1
							|| data.getPic().toLowerCase().indexOf(".jpeg") != -1
							|| data.getPic().toLowerCase().indexOf(".gif") != -1
							|| data.getPic().toLowerCase().indexOf(".png") != -1
							|| data.getPic().toLowerCase().indexOf(".pic") != -1) {
						itemPortrait1.setVisibility(View.VISIBLE);
						if (!isHiddenPic) {
							imageDownloader.download(data.getPic(),
									itemPortrait1);

						}
						contextView.setMaxLines(2);
						contextView.setText(data.getDescription());
					} else {
						itemPortrait1.setVisibility(View.GONE);
						contextView.setText(data.getDescription());
						contextView.setMaxLines(2);
					}
				} else {
					itemPortrait1.setVisibility(View.GONE);
					contextView.setText(data.getDescription());
					contextView.setMaxLines(2);
				}

				// Read items use grey text, and unread items use darker text.
				if (data.getIsread() != null
						&& data.getIsread().equals("1")) {
					textView.setTextColor(Color.parseColor("#9b9b9b"));
					contextView.setTextColor(Color
							.parseColor("#9b9b9b"));
				} else {
					textView.setTextColor(Color.parseColor("#444444"));
					contextView.setTextColor(Color
							.parseColor("#ff666666"));
				}

				if (data.getAssignShare() == 1) {// 是否带有JINBI
					jinbipic.setVisibility(View.VISIBLE);
				} else {
					jinbipic.setVisibility(View.GONE);
				}

				textView.setText(data.getTitle());
				tvItemDate.setText(data.getDateTime());
				// onItemClickByTitleView reads the bound item back from this tag.
				contextView.setTag(data);
			}
			return layout;
		}

		/**
		 * Finds each child view on first use and caches it, so a recycled row looks up each view
		 * at most once.
		 */
		public class ViewHolder {

			public TextView textView;

			public TextView contextView;

			public TextView tvItemDate;

			public ImageView itemPortrait1;

			public ImageView jinbi;

			private View baseView;

			public ViewHolder(View baseView) {

				this.baseView = baseView;
			}

			public TextView getTextView() {

				if (textView == null) {
					textView = (TextView) baseView
							.findViewById(R.id.tvItemTitle);
				}

				return textView;
			}

			public TextView getContextView() {

				if (contextView == null) {
					contextView = (TextView) baseView
							.findViewById(R.id.tvItemContent);
				}
				return contextView;
			}

			public TextView getTvItemDate() {

				if (tvItemDate == null) {
					tvItemDate = (TextView) baseView
							.findViewById(R.id.tvItemDate);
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

			public ImageView getJINBI() {

				if (jinbi == null) {
					jinbi = (ImageView) baseView
							.findViewById(R.id.jinbi);
				}
				return jinbi;
			}

		}

	}

	/**
	 * The tapped row turns grey at once on the main thread. The background task then marks the
	 * item read in the adapter and fetches the article if the database lacks it. It then starts
	 * ContentGalleryActivity with the section, the full list, the item id and the channel name.
	 * The progress dialog stays up for the whole task.
	 */
	private void onItemClickByTitleView(AdapterView<?> parent, final View view,
			int position, long id) {

		final TextView contentView = (TextView) view
				.findViewById(R.id.tvItemContent);

		final TextView titleView = (TextView) view
				.findViewById(R.id.tvItemTitle);

		if (contentView == null || titleView == null) {
			return;
		} else {
			titleView.setTextColor(Color.parseColor("#9b9b9b"));
			contentView.setTextColor(Color.parseColor("#9b9b9b"));
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				TitleListDto dto = (TitleListDto) contentView.getTag();

				if (dto != null) {
					titleViewadapter.updateIsRead(dto.getId());
					// 防止数据没加载出来
					ContentDto tempdto = mDBService.selectContext(sectionid,
							String.valueOf(dto.getId()));
					// A failed fetch leaves the database unchanged, but the gallery still opens.
					if (tempdto == null) {
						Map param = new HashMap();
						param.put("typeid", sectionid);
						param.put("articleId", String.valueOf(dto.getId()));
						param.put("imei", mDBService.getConfigItem("imei"));
						param.put("version",
								mDBService.getConfigItem("version"));
						param.put("client", mDBService.getConfigItem("client"));
						param.put("action", "content");
						ContentDto contentdto = DataService
								.getContentData(param);

						if (contentdto != null) {
							mDBService.insertContent(contentdto);
						}
					}
					// A screen closed while the content loaded opens nothing.
					if (!isAdded())
						return null;
					Intent it = new Intent(getActivity(),
							ContentGalleryActivity.class);
					it.putExtra("sectionid", sectionid);
					it.putExtra("dataList", (Serializable) dataList);
					it.putExtra("id", String.valueOf(dto.getId()));

					Bundle bundle = getArguments();

					it.putExtra("publicName",
							bundle.getString(KEY_TYPE_TITLE));

					// Stores the tapped row both statically and locally. Once the gallery changes
					// the static value, onResume sees the mismatch and restores the list.
					ContentGalleryActivity.listRowPos = position;

					TitleListFragment.this.position = position;

					TitleListFragment.this.startActivity(it);
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				callback.showProgressDialog();
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.dismissProgressDialog();
			}

		}.execute((Void) null);
	}

}
