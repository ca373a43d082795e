/*
 * Shows a pull-to-refresh list of activity titles for one section and pages in more entries from
 * CarsStreetService. The list starts from one passed in the launching Intent, and the ID of the
 * last loaded item serves as the paging cursor. Scrolling to the bottom or clicking the footer row
 * posts to addListDataHandeler, which fetches and appends the next page. Pulling down posts to
 * updateListDataHandler, which fetches again without a cursor, replaces this section's cached
 * titles and contents in mDBService and attaches a new adapter. Clicking an item marks it read,
 * makes sure its content is stored locally and opens CarsActivitysContentActivity, whose static
 * dataList and listRowPos fields carry state back to onResume.
 */
package com.velreto.view.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ContentDto;
import com.velreto.dto.DataTypeDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.CarsStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.widget.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class CarsActivitysListActivity extends BaseShopActivity {

	List<DataTypeDto> channelPopwindowlist;

	private PullToRefreshListView customListView;

	private boolean hiddienWIFIMoreData = false;// 侧滑没WIFI关闭点击加载更多

	/**
	 * Current rows; onCreate replaces this default with the Intent extra, which may be null. The
	 * adapter keeps this same list object, so its appends also show up here.
	 */
	public List dataList = new ArrayList();

	private TitleViewListAdapter titleViewadapter = null;

	/**
	 * Set when a next-page load is triggered and cleared when addListDataHandeler's task finishes;
	 * the scroll and footer-click paths start no new load while it is set.
	 */
	private boolean requesting = false;

	private String sectionid = "";// 板块ID
	/**
	 * Cleared when a page comes back empty, which switches the footer to the no-more-data text; a
	 * pull-to-refresh sets it again.
	 */
	private boolean enableload = true;

	private int position = 0;// 之前 点击过的列表 position,方便调到上一次看过的位置
	private String lastnum = ""; // 列表最后一条的ID，加载更多时使用

	/**
	 * Re-read from NetUtil after every load; when true, rows keep their image slot but download
	 * nothing.
	 */
	private boolean isHiddenPic = false;

	public static final int REFRESH_DATA = 1;
	public static final int ADDMORE_DATA = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_layout_cars_activitys_list);

		setTitleName();
		this.dataList = (List) getIntent().getSerializableExtra("dataList");
		this.isHiddenPic = NetUtil.isHiddenPic(this);
		// Off Wi-Fi, the stored config item decides whether reaching the bottom by scrolling loads
		// more; a missing item is stored as "0" first, so it exists for later reads.
		if (!NetUtil.isWIFI(this)) {
			String state = this.mDBService.getConfigItem("hiddienWIFIMoreData");

			if (state == null) {
				this.mDBService.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}

			if ((state != null) && state.equals("1"))
				hiddienWIFIMoreData = true;
			else
				hiddienWIFIMoreData = false;
		} else {
			hiddienWIFIMoreData = false;
		}
		sectionid = getIntent().getStringExtra("sectionid");
		// The last row's ID seeds the paging cursor; with a null or empty list, lastnum stays
		// empty.
		if ((this.dataList != null) && (this.dataList.size() > 0))
			lastnum = String.valueOf(((TitleListDto) dataList
					.get(dataList.size() - 1)).getId());
		customListView = (PullToRefreshListView) findViewById(R.id.listView);
		customListView.onInterceptTouchEvent = true;
		titleViewadapter = new TitleViewListAdapter(this, this.dataList);
		customListView.setAdapter(titleViewadapter);

		init();

		// With position and listRowPos both 0, the first onResume skips its reload.
		CarsActivitysContentActivity.dataList = null;
		CarsActivitysContentActivity.listRowPos = 0;
	}

	public void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	protected boolean isHiddenBackBtn() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		dismissProgressDialog();

		// A reload runs only when listRowPos no longer equals the row last clicked, which the
		// click sets into both. The content screen's list replaces ours only if it is non-empty.
		if (position != CarsActivitysContentActivity.listRowPos) {
			if ((CarsActivitysContentActivity.dataList != null)
					&& (CarsActivitysContentActivity.dataList.size() != 0)) {
				this.dataList = CarsActivitysContentActivity.dataList;
			}
			
			this.titleViewadapter = new TitleViewListAdapter(
					getApplicationContext(), this.dataList);

			this.titleViewadapter.notifyDataSetChanged();
			customListView.setAdapter(titleViewadapter);
			// Rows below index 4 are left at the top, where the re-attached list starts.
			if (CarsActivitysContentActivity.listRowPos >= 4) {
				customListView.setSelection(CarsActivitysContentActivity.listRowPos);
			}
			// Clearing the hand-off fields keeps a later resume from applying them twice.
			CarsActivitysContentActivity.listRowPos = 0;
			CarsActivitysContentActivity.dataList = null;
		}
	}

	public void init() {
		customListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				customListView.firstItemIndex = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so last visible position equal to getCount() - 1
				// means the footer is on screen when the scroll state changes.
				if ((!CarsActivitysListActivity.this.hiddienWIFIMoreData)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)
						&& (enableload)) {
					// 上拉加载更多数据
					if (!requesting) {
						TextView tv = (TextView) view
								.findViewById(R.id.textView);
						tv.setText("加载中....");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("sectionid", sectionid);
						msg.setData(data);
						// requesting is set right after posting, so scroll events that arrive
						// before the handler runs queue no second load.
						addListDataHandeler.sendMessage(msg);
						requesting = true;
					}
				} else if ((!CarsActivitysListActivity.this.hiddienWIFIMoreData)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)
						&& (!enableload)) {
					TextView tv = (TextView) view.findViewById(R.id.textView);
					tv.setText("没有更多数据了");
				}
			}
		});
		customListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				// Refresh reopens paging, which a previous empty page may have turned off.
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
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				// Click positions run one ahead of adapter indexes, so position - 1 equal to the
				// list size is the footer row. Clicking it loads the next page, the same as
				// scrolling to the bottom, unless a load is already running or the end was reached.
				if (((position - 1) == CarsActivitysListActivity.this.dataList
						.size()) && (enableload)) {
					if (requesting)
						return;
					requesting = true;
					TextView tv = (TextView) view.findViewById(R.id.textView);
					tv.setText("加载中....");

					// This task only posts to addListDataHandeler, which runs the fetch in its own
					// task; onPostExecute here just closes any open progress dialog.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(final Void... params) {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("sectionid", sectionid);
							msg.setData(data);
							addListDataHandeler.sendMessage(msg);
							return null;
						}

						@Override
						protected void onPostExecute(final Void result) {
							if ((mProgressDialog != null)
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}.execute(new Void[1]);

				} else if (((position - 1) == CarsActivitysListActivity.this.dataList
						.size()) && (!enableload)) {
					TextView tv = (TextView) view.findViewById(R.id.textView);
					tv.setText("没有更多数据了");

				} else {
					// Any other row opens that item. A RejectedExecutionException from starting
					// its task is ignored, and the item is then not opened.
					try {

						CarsActivitysListActivity.this.onItemClickByTitleView(parent,
								view, position, id);
					} catch (RejectedExecutionException e) {
					}
				
				}
			}
		});

	}

	Handler addListDataHandeler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			new AsyncTask<Map, Void, List>() {

				@Override
				protected List<TitleListDto> doInBackground(Map... params) {
					// Fetches the page after lastnum; a null result shows the network-failure
					// toast, and an empty one ends paging.
					return CarsStreetService
							.getActivitysList(sectionid, street_type, lastnum);
				}

				protected void onPostExecute(List result) {
					isHiddenPic = NetUtil
							.isHiddenPic(CarsActivitysListActivity.this);
					// requesting is cleared before the result is checked, so further loads are
					// unblocked after failure, an empty page or success.
					requesting = false;
					if (result == null) {
						if ((mProgressDialog != null)
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						showInfoHandler.sendEmptyMessage(0);
					} else {
						if (result.size() == 0) {
							if ((mProgressDialog != null)
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							enableload = false;
							showInfoHandler.sendEmptyMessage(1);
						} else {
							titleViewadapter.addMoreData(result);
							// The cursor moves to the new last row; for example, if the page's
							// last item has ID 57, the next request sends "57".
							lastnum = String
									.valueOf(((TitleListDto) result.get(result
											.size() - 1)).getId());
						}
						if ((mProgressDialog != null)
								&& mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				};
			}.execute(new Map[] {});
		};
	};

	Handler updateListDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			new AsyncTask<Map, Void, List>() {

				@Override
				protected List doInBackground(Map... params) {
					// 取最新的数据
					return CarsStreetService
							.getActivitysList(sectionid, street_type, null);
				}

				protected void onPreExecute() {
				};

				@Override
				protected void onPostExecute(List list) {
					// The pull header is closed before the result is checked, so it resets after a
					// failure too.
					customListView.onRefreshComplete();
					isHiddenPic = NetUtil
							.isHiddenPic(CarsActivitysListActivity.this);
					if (list == null) {
						showInfoHandler.sendEmptyMessage(0);
					} else if (list.size() == 0) {
						enableload = false;
						showInfoHandler.sendEmptyMessage(1);
					} else {
						// Cached titles and contents for this section are dropped only once a
						// non-empty page has arrived, so a failed or empty refresh keeps the
						// cache.
						mDBService.removeTitleList(sectionid);
						mDBService.removeContentList(sectionid);
						mDBService.insertTitleItem(list); // 保存标题
						// A new adapter over the fetched list replaces the old one, and dataList
						// points at that same list, so appends and clicks stay in step.
						titleViewadapter = new TitleViewListAdapter(
								getApplicationContext(), list);
						customListView.setAdapter(titleViewadapter);
						dataList = list;

						if ((list != null) && (list.size() > 0))
							lastnum = String
									.valueOf(((TitleListDto) list.get(list
											.size() - 1)).getId());
					}
				};
			}.execute(new Map[] {});
		};
	};

	/**
	 * Greys the row's title and text at once, then in the background marks the item read, stores
	 * its content if missing, and starts the content screen with the section, the whole list and
	 * the item ID. The item comes from the tag getView set on the content view; a row lacking
	 * either TextView returns early.
	 */
	private void onItemClickByTitleView(AdapterView<?> parent,
			final View view, final int position, long id) {
		final TextView contentView = (TextView) view
				.findViewById(R.id.tvItemContent);
		final TextView titleView = (TextView) view
				.findViewById(R.id.tvItemTitle);
		if ((contentView == null) || (titleView == null)) {
			return;
		}
		titleView.setTextColor(Color.parseColor("#9b9b9b"));
		contentView.setTextColor(Color.parseColor("#9b9b9b"));

		if ((mProgressDialog != null) && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				TitleListDto dto = (TitleListDto) contentView.getTag();

				if (dto == null) {
					if ((mProgressDialog != null)
							&& (mProgressDialog.isShowing())) {
						mProgressDialog.dismiss();
					}
				} else {

					CarsActivitysListActivity.this.titleViewadapter.updateIsRead(dto
							.getId());
					// Content is fetched only when mDBService has none for this section and ID; a
					// failed fetch still opens the content screen.
					if (mDBService.selectContext(sectionid,
							String.valueOf(dto.getId())) == null) {
						ContentDto contentdto = CarsStreetService.getActivityContent(
								sectionid, String.valueOf(dto.getId()),
								street_type);
						if (contentdto != null) {
							mDBService.insertContent(contentdto);
						}
					}
					Intent it = new Intent(CarsActivitysListActivity.this,
							CarsActivitysContentActivity.class);
					it.putExtra("sectionid", sectionid);
					it.putExtra("dataList", (Serializable) dataList);
					it.putExtra("id", String.valueOf(dto.getId()));
					it.putExtra("TITLE_NAME", getIntent().getStringExtra("titleName"));
					// Both position fields are set to the clicked row, so onResume reloads only if
					// listRowPos has changed by the time this screen resumes.
					CarsActivitysContentActivity.listRowPos = position;
					CarsActivitysListActivity.this.position = position;
					CarsActivitysListActivity.this.startActivity(it);
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Rows are the titles followed by one footer row. alls is the caller's list itself and stays
	 * null when given null, which gives zero rows and no footer.
	 */
	public class TitleViewListAdapter extends BaseAdapter {
		private List<TitleListDto> alls = null;
		private LayoutInflater inflater;
		private Context context;

		public TitleViewListAdapter(Context con, List<TitleListDto> list) {
			if (list != null)
				alls = list;
			context = con;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// For example, 10 titles give 11 rows, and index 10 is the footer.
			return alls != null ? alls.size() + 1 : 0;
		}

		/**
		 * Marks every entry with this ID as read in the shared list; any exception during the
		 * scan, such as one from a null list, is dropped.
		 */
		public void updateIsRead(int id) {
			try {
				for (int i = 0; i < this.alls.size(); i++)
					if (this.alls.get(i).getId() == id)
						this.alls.get(i).setIsread("1");
			} catch (Exception e) {
			}
		}

		@Override
		public long getItemId(int index) {

			return ((index > 0) && (index < getCount() - 1)) ? alls.get(index)
					.getId() : -1;
		}

		@Override
		public Object getItem(int position) {
			// Takes a click position, which runs one ahead of the list index, so position 1
			// returns the first title.
			return alls.get(position - 1);
		}

		/**
		 * Appends in place, so the activity's dataList, the same object, grows too;
		 * notifyDataSetChanged redraws the list with the footer moved to the new end.
		 */
		public void addMoreData(List<TitleListDto> moreStatus) {
			alls.addAll(moreStatus);
			notifyDataSetChanged();
			System.gc();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View statusView = null;

			// The last row is the footer; with an empty list it is the only row.
			if (position == getCount() - 1) {
				statusView = LayoutInflater.from(context).inflate(
						R.layout.car_list_moreitems, null);
				statusView.findViewById(R.id.ly_container)
						.setBackgroundColor(Color.parseColor("#ffdedede"));
				TextView tv = (TextView) statusView
						.findViewById(R.id.textView);
				tv.setText("显示下10条");
				// The load-more text shows only when at least 10 titles are loaded; 7 titles hide
				// it, 10 or more show it.
				if ((this.alls == null) || ((this.alls.size() < 10))) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
				}

			} else {
				// Title rows use the adapter index directly, starting from 0.
				TitleListDto dto = alls.get(position);

				// A recycled view counts as a title row only if it has the portrait ImageView;
				// otherwise a new row and ViewHolder are inflated. Reused rows get the default
				// image first, so a picture from another item does not linger.
				if ((convertView == null)
						|| (convertView.findViewById(R.id.vw_ItemPortrait1) == null)) {
					statusView = inflater
							.inflate(
									R.layout.car_activitys_list_titlelistitem,
									null);
					ViewHolder viewCache = new ViewHolder(statusView);
					statusView.setTag(viewCache);
				} else {
					statusView = convertView;
					ViewHolder viewCache = (ViewHolder) convertView.getTag();
					viewCache.getItemPortrait().setImageResource(
							R.drawable.channelimagedefault);
				}

				// Only the first title shows the top padding.
				if (position == 0) {
					statusView.findViewById(R.id.paddingTop5).setVisibility(
							View.VISIBLE);
				} else {
					statusView.findViewById(R.id.paddingTop5).setVisibility(
							View.GONE);
				}

				TextView textView = ((ViewHolder) statusView.getTag())
						.getTextView();
				TextView contextView = ((ViewHolder) statusView.getTag())
						.getContextView();
				final TextView tvItemDate = ((ViewHolder) statusView.getTag())
						.getTvItemDate();
				final ImageView itemPortrait1 = ((ViewHolder) statusView
						.getTag()).getItemPortrait();
				final ImageView jinbipic = ((ViewHolder) statusView.getTag())
						.getJINBI();

				boolean noPic = false;

				// noPic is true when there is no usable picture. The image branch runs only when it
				// is false.
				if ((dto.getPic() == null)
						|| (dto.getPic().trim().equals("null"))
						|| (dto.getPic().trim().equals(""))) {
					noPic = true;
				}

				// A picture is shown only when its URL contains one of these extensions in any
				// letter case; "A.PNG" matches after lowercasing. Otherwise the slot is hidden and
				// the description is rendered as HTML.
				if ((!noPic)
						&& ((dto.getPic().toLowerCase().indexOf(".jpg") != -1)
								|| (dto.getPic().toLowerCase().indexOf(".jpeg") != -1)
								|| (dto.getPic().toLowerCase().indexOf(".gif") != -1)
								|| (dto.getPic().toLowerCase().indexOf(".png") != -1) || (dto
								.getPic().toLowerCase().indexOf(".pic") != -1))) {
					itemPortrait1.setVisibility(View.VISIBLE);
					// When pictures are hidden, the slot stays visible with its default image but
					// nothing is downloaded.
					if (!CarsActivitysListActivity.this.isHiddenPic) {
						imageDownloader.download(dto.getPic(), itemPortrait1);
					}

					contextView.setMaxLines(2);
					contextView.setText(dto.getDescription());
				} else {
					itemPortrait1.setVisibility(View.GONE);
					contextView
							.setText(Html.fromHtml(dto.getDescription()));
					contextView.setMaxLines(2);
				}

				// Read items get the same grey a click sets at once, so the row keeps looking read
				// after redraws.
				if ((dto.getIsread() != null) && (dto.getIsread().equals("1"))) {
					textView.setTextColor(Color.parseColor("#9b9b9b"));
					contextView.setTextColor(Color.parseColor("#9b9b9b"));
				} else {
					textView.setTextColor(Color.parseColor("#444444"));
					contextView.setTextColor(Color.parseColor("#ff666666"));
				}

				// The extra icon shows only when getAssignShare is exactly 1.
				if (dto.getAssignShare() == 1) {
					jinbipic.setVisibility(View.VISIBLE);
				} else {
					jinbipic.setVisibility(View.GONE);
				}

				textView.setText(dto.getTitle());
				tvItemDate.setText(dto.getDateTime());
				// The click handler finds this row's item through this tag.
				contextView.setTag(dto);
			}
			return statusView;
		}

		/**
		 * Looks up each child view on first request and caches it, so later getView calls on the
		 * same row skip findViewById.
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
				if (this.textView == null) {
					this.textView = ((TextView) this.baseView
							.findViewById(R.id.tvItemTitle));
				}
				return this.textView;
			}

			public TextView getContextView() {
				if (this.contextView == null) {
					this.contextView = ((TextView) this.baseView
							.findViewById(R.id.tvItemContent));
				}
				return this.contextView;
			}

			public TextView getTvItemDate() {
				if (this.tvItemDate == null) {
					this.tvItemDate = (TextView) this.baseView
							.findViewById(R.id.tvItemDate);
				}
				return this.tvItemDate;
			}

			public ImageView getItemPortrait() {
				if (this.itemPortrait1 == null) {
					this.itemPortrait1 = (ImageView) this.baseView
							.findViewById(R.id.vw_ItemPortrait1);
				}
				return itemPortrait1;
			}

			public ImageView getJINBI() {
				if (jinbi == null) {
					this.jinbi = (ImageView) this.baseView
							.findViewById(R.id.jinbi);
				}
				return jinbi;
			}
		}
	}


	Handler showInfoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// what 0 reports a failed fetch with a null result, and 1 an empty page; any other
			// value shows nothing.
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

}
