/*
 * Shows a paged, pull-to-refresh list of shop goods with two drop-down lists for choosing a sort
 * order and a category. onActivityCreated first decides whether scroll-triggered paging is
 * switched off when not on Wi-Fi, then initData wires the listeners and starts a DATA_INIT request
 * for page 1. Every list request goes through DataAsyncTask: init fills both drop-downs and
 * selects their first entries, refresh replaces the goods and resets page to 1, and add appends
 * goods and moves page forward. The fields page, timestamp, enableload, requesting and footer are
 * shared by the tasks, the scroll listener and PullAdapter. Tapping a goods row fetches that
 * item's details in a separate task and opens the detail screen.
 */
package com.velreto.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.dto.shop.GoodsDto;
import com.velreto.dto.shop.GoodsDto.CateDto;
import com.velreto.dto.shop.GoodsDto.GoodItem;
import com.velreto.dto.shop.GoodsDto.OrderDto;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.service.ShopStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.R;
import com.velreto.view.shop.GuangJieFragmentActivity;
import com.velreto.view.shop.ProductDetailsActivity;
import com.velreto.widget.PullToRefreshListView;
import com.velreto.widget.PullToRefreshListView.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShopGuangjieShangPinFragment extends
		ShopBaseFragment<GuangJieFragmentActivity> {

	private LayoutInflater layoutInflater;

	private PullToRefreshListView pullView;
	private PullAdapter pullAdapter;

	/**
	 * Created lazily by PullAdapter.getView as the list's last row and reused afterwards; stays
	 * null until the first goods list is drawn, so each use of footer in the task result is
	 * null-checked.
	 */
	View footerView;
	TextView footer;

	/**
	 * True from DataAsyncTask.onPreExecute until its onPostExecute; the scroll listener checks it
	 * so it does not start a second page request while one is running.
	 */
	protected boolean requesting;
	/**
	 * Set to false when a page comes back with 1 to 9 goods, and back to true on refresh, a new
	 * order or category, or a full page; the scroll listener only loads more while it is true.
	 */
	protected boolean enableload = true;

	/**
	 * Category sent with refresh and load requests; set through setCateid and replaced when the
	 * user picks a category.
	 */
	private String cate_id;// id
	/**
	 * When true, rows are drawn without downloading their images.
	 */
	private boolean isHiddenPic;// 没有图片模式下
	/**
	 * When true, reaching the end of the list by scrolling does not load more; tapping the footer
	 * still does.
	 */
	private boolean hiddienWIFIMoreData;// 非wifi模式下不加载更多

	/**
	 * Returns this so the call can be chained right after construction; the init request sends a
	 * null category, so this value is first used by a refresh or load.
	 */
	public ShopGuangjieShangPinFragment setCateid(String cate_id) {
		this.cate_id = cate_id;
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.shop_layout_fragment_guangjie_shangpin, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for the adapters, which inflate rows and the footer with it.
		layoutInflater = getLayoutInflater(savedInstanceState);

		boolean isWIFI = NetUtil.isWIFI(factivity);

		if (!isWIFI) {// 不是wifi
			// The stored setting is read only off Wi-Fi; when it is absent, "1" is saved and used,
			// so paging by scroll is off by default, and any other stored value turns it on.
			String hiddienWIFIMoreDataStr = getDBService().getConfigItem(
					"hiddienWIFIMoreData");
			if (hiddienWIFIMoreDataStr == null) {
				getDBService().addConfigItem("hiddienWIFIMoreData", "1");
				hiddienWIFIMoreDataStr = "1";
			}
			if (hiddienWIFIMoreDataStr != null
					&& hiddienWIFIMoreDataStr.equals("1")) {
				hiddienWIFIMoreData = true;
			} else {
				hiddienWIFIMoreData = false;
			}
		} else {
			hiddienWIFIMoreData = false;
		}

		// Must run here rather than in onAttach, because initData looks views up through
		// getView(), which exists only after onCreateView.
		initData();
	}

	private void initData() {

		listview_function = (ListView) getView().findViewById(
				R.id.listview_function);
		search_function_tv = (TextView) getView().findViewById(
				R.id.search_function_tv);
		getView().findViewById(R.id.search_function_frame).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showOrHiddenSearchFunction();
					}
				});
		listview_function.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen OrderDto is kept as the tag of search_function_tv, and every later
				// request reads its order value back from that tag.
				OrderDto function = (OrderDto) searchFunctionAdapter
						.getItem(position);
				search_function_tv.setTag(function);// 记住选择的对象
				search_function_tv.setText(function.getName());
				showOrHiddenSearchFunction();
				listview_function.setVisibility(View.INVISIBLE);

				enableload = true;
				String order = null;
				// Before the init result has set a tag, getTag() returns null, the cast yields
				// null, getValue() throws, and the catch leaves order as null, so the request goes
				// out without an order.
				try {
					OrderDto orderDto = (OrderDto) search_function_tv.getTag();
					order = orderDto.getValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				DataAsyncTask dataAsyncTask = new DataAsyncTask(
						DataAsyncTask.DATA_REFRESH);
				// Arguments are, in order, order value, category, page number as a string, and
				// timestamp; a refresh asks for page "1" with no timestamp.
				dataAsyncTask.execute(order, cate_id, "1", null);
			}
		});

		listview_type = (ListView) getView().findViewById(R.id.listview_type);
		search_type_tv = (TextView) getView().findViewById(R.id.search_type_tv);
		getView().findViewById(R.id.search_type_frame).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showOrHiddenSearchType();
					}
				});
		listview_type.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CateDto cateDto = (CateDto) searchTypeAdapter
						.getItem(position);
				search_type_tv.setTag(cateDto);// 记住选择的对象
				// Storing the id in cate_id makes later refreshes and page loads use the new
				// category.
				cate_id = cateDto.getCate_id();
				search_type_tv.setText(cateDto.getCate_name());
				showOrHiddenSearchType();
				listview_type.setVisibility(View.INVISIBLE);

				enableload = true;
				String order = null;
				try {
					OrderDto orderDto = (OrderDto) search_function_tv.getTag();
					order = orderDto.getValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Refresh results set page to 1 on success, so this 0 only remains if the request
				// fails.
				page = 0;
				DataAsyncTask dataAsyncTask = new DataAsyncTask(
						DataAsyncTask.DATA_REFRESH);
				dataAsyncTask.execute(order, cate_id, "1", null);
			}
		});

		pullView = (PullToRefreshListView) getView().findViewById(R.id.pullView);
		// Any touch on the goods list closes an open drop-down; returning false lets the list
		// still scroll and take clicks.
		pullView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listview_function.getVisibility() == View.VISIBLE) {
					listview_function.setVisibility(View.INVISIBLE);
				}
				if (listview_type.getVisibility() == View.VISIBLE) {
					listview_type.setVisibility(View.INVISIBLE);
				}
				return false;
			}
		});
		// Custom fields of PullToRefreshListView; firstItemIndex is updated on every scroll with
		// the first visible position.
		pullView.onInterceptTouchEvent = true;
		pullView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				pullView.firstItemIndex = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling changes state while the last row (the footer) is visible:
				// with 10 goods the count is 11 and the last position is 10.
				if (!hiddienWIFIMoreData
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& enableload) {
					if (!requesting) {
						footer.setText("加载中....");
						String order = null;
						try {
							OrderDto orderDto = (OrderDto) search_function_tv
									.getTag();
							order = orderDto.getValue();
						} catch (Exception e) {
							e.printStackTrace();
						}
						DataAsyncTask dataAsyncTask = new DataAsyncTask(
								DataAsyncTask.DATA_ADD);
						// Asks for the page after the current one with the timestamp kept from the
						// last refresh or init: page 1 requests "2".
						dataAsyncTask.execute(order, cate_id,
								String.valueOf(page + 1), timestamp);
					}
				} else if (!hiddienWIFIMoreData
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& !enableload) {
					footer.setText("没有更多数据了");
				}
			}
		});
		pullView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The GoodItem comes from the tag set on the row image in PullAdapter.getView;
					// a row with no item_pic or no tag throws here and the catch ignores the tap.
					GoodItem goodItem = (GoodItem) view.findViewById(
							R.id.item_pic).getTag();
					final String goods_id = goodItem.getGoods_id();
					final String title = goodItem.getShorttitle();
					new AsyncTask<Void, Void, GoodsInfoDto>() {

						@Override
						protected GoodsInfoDto doInBackground(Void... params) {
							// Runs off the main thread; the 0 is passed to the service unchanged.
							return ShopStreetService
									.getGoodsInfo(goods_id, 0);
						}

						protected void onPreExecute() {
							showProgressDialog();
							super.onPreExecute();
						};

						protected void onPostExecute(GoodsInfoDto result) {
							super.onPostExecute(result);
							dismissProgressDialog();
							// With a null result, or once the screen has closed, the dialog is
							// still dismissed, but no detail screen starts.
							if (result != null && isAdded()) {
								Intent it = new Intent(factivity,
										ProductDetailsActivity.class);
								// The fetched details and the short title travel as extras to
								// ProductDetailsActivity.
								it.putExtra("goodsInfo", result);
								it.putExtra("_publicName", title);
								startActivity(it);
							}
						};
					}.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Pull-to-refresh reloads page 1 with the currently selected order and category.
		pullView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				enableload = true;
				String order = null;
				try {
					OrderDto orderDto = (OrderDto) search_function_tv.getTag();
					order = orderDto.getValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				DataAsyncTask dataAsyncTask = new DataAsyncTask(
						DataAsyncTask.DATA_REFRESH);
				dataAsyncTask.execute(order, cate_id, "1", null);// 刷新请求,请求第一页
			}
		});

		DataAsyncTask dataAsyncTask = new DataAsyncTask(
				DataAsyncTask.DATA_INIT);
		// The first request sends no order and no category; its reply supplies the order and
		// category lists and the first goods page.
		dataAsyncTask.execute(null, null, "1", null);// 初始化请求第一页
	}

	/**
	 * One list request; data_type picks what onPostExecute does with the reply, and each instance
	 * is run once by execute.
	 */
	class DataAsyncTask extends AsyncTask<String, Integer, GoodsDto> {

		public static final int DATA_REFRESH = 10;// 刷新
		public static final int DATA_ADD = 11;// 加载
		public static final int DATA_INIT = 12;// 初始化
		private int data_type;// 10 刷新 ;11 加载;12 初始化

		public DataAsyncTask(int dataType) {
			super();
			this.data_type = dataType;
		}

		protected void onPreExecute() {
			requesting = true;
			super.onPreExecute();
			showProgressDialog();
		};

		/**
		 * Holds the requested page number so a DATA_ADD result can set page to exactly the page it
		 * fetched.
		 */
		private String pageTemp;

		@Override
		protected GoodsDto doInBackground(String... params) {
			String order = params[0];
			String cateId = params[1];
			String mypage = params[2];
			String mytimestamp = params[3];
			pageTemp = mypage;

			// The category sent is the cate_id field at the time the task runs, together with
			// street_type from the host activity.
			return ShopStreetService.getGoodsList(order, cate_id, mypage, mytimestamp, factivity.street_type);
		}

		@Override
		protected void onPostExecute(GoodsDto result) {
			super.onPostExecute(result);
			// The refresh indicator is stopped whether the request succeeded or not.
			if(pullView.isShowRefreshing()){
				pullView.onRefreshComplete();
			}
			requesting = false;
			// A null reply only dismisses the dialog; list contents, page, timestamp and footer
			// text are left as they were.
			if(result == null){//说明网络不可用或者其他的
				dismissProgressDialog();
			}else{
				ArrayList<GoodItem> goods = result.getGoods();
				if (data_type == DATA_REFRESH) {// 刷新
					if(footer!=null)
						footer.setClickable(true);
					// Refresh and init take the reply's timestamp, and page loads reuse it, so
					// every later page is requested with the timestamp of the latest first page.
					ShopGuangjieShangPinFragment.this.timestamp = result
							.getTimestamp();
					if (pullAdapter == null) {
						pullAdapter = new PullAdapter();
						pullView.setAdapter(pullAdapter);
						pullAdapter.refreshData(goods);
					} else {
						pullAdapter.refreshData(goods);
					}
					page = 1;
					pullView.onRefreshComplete();
				} else if (data_type == DATA_ADD) {// 加载
					if (pullAdapter == null) {
						pullAdapter = new PullAdapter();
						pullView.setAdapter(pullAdapter);
						pullAdapter.addNewData(goods);
					} else {
						pullAdapter.addNewData(goods);
					}
					// page follows the page that was requested: a reply to "3" sets page to 3.
					page = Integer.parseInt(pageTemp);
				} else if (data_type == DATA_INIT) {// 初始化
					ShopGuangjieShangPinFragment.this.timestamp = result
							.getTimestamp();
					if (searchFunctionAdapter == null) {
						searchFunctionAdapter = new FunctionAdapter();
						listview_function.setAdapter(searchFunctionAdapter);
						searchFunctionAdapter.refreshData(result.getOrders());
					} else {
						searchFunctionAdapter.refreshData(result.getOrders());
					}
					// The reply must carry at least one order and one category, since the first of
					// each becomes the default selection and its tag.
					search_function_tv.setTag(result.getOrders().get(0));
					search_function_tv.setText(result.getOrders().get(0)
							.getName());
					if (searchTypeAdapter == null) {
						searchTypeAdapter = new TypeAdapter();
						listview_type.setAdapter(searchTypeAdapter);
						searchTypeAdapter.refreshData(result.getCates());
					} else {
						searchTypeAdapter.refreshData(result.getCates());
					}
					search_type_tv.setTag(result.getCates().get(0));
					search_type_tv.setText(result.getCates().get(0)
							.getCate_name());
					if (pullAdapter == null) {
						pullAdapter = new PullAdapter();
						pullView.setAdapter(pullAdapter);
						pullAdapter.refreshData(goods);
					} else {
						pullAdapter.refreshData(goods);
					}
					page = 1;
				}
				dismissProgressDialog();
				// Footer text and enableload follow the number of goods returned: 10 gives
				// load-next and keeps loading on; 7 gives no-more, makes the footer unclickable
				// and stops loading; an empty or null page on load keeps load-next; an empty
				// refresh or init shows no-more but leaves enableload true.
				if (footer != null) {
					if ((goods != null && goods.size() != 0)
							|| (data_type != DATA_REFRESH && data_type != DATA_INIT)) {
						if (goods != null && goods.size() != 0) {
							if (goods.size() > 0 && goods.size() < 10) {
								footer.setText("没有更多数据了");
								footer.setClickable(false);
								enableload = false;
							} else {
								footer.setText("加载下10条");
								enableload = true;
							}
						} else {
							footer.setText("加载下10条");
							enableload = true;
						}
					} else {
						footer.setText("没有更多数据了");
						enableload = true;
					}
				}
			}
			
		}
	}

	/**
	 * Last page number shown; starts at 1, set to 1 by refresh and init and to the fetched page by
	 * a load.
	 */
	private int page = 1;// 当前所显示的最新页面页面

	/**
	 * Goods list adapter with one extra row at the end that holds the shared footer view.
	 */
	class PullAdapter extends BaseAdapter {

		private ArrayList<GoodItem> list = new ArrayList<GoodItem>();

		/**
		 * A null list leaves the rows as they are, while an empty list clears them.
		 */
		public void refreshData(ArrayList<GoodItem> dataList) {
			if (dataList != null) {
				if (dataList.size() <= 0) {
					list.clear();
					notifyDataSetInvalidated();
				} else if (dataList.size() > 0) {
					list.clear();
					list.addAll(dataList);
					notifyDataSetInvalidated();
				}
			}
		}

		/**
		 * Null or empty pages add nothing and send no change notification.
		 */
		public void addNewData(ArrayList<GoodItem> dataList) {
			if (dataList != null && dataList.size() > 0 ){
				list.addAll(dataList);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// The +1 is the footer row, so an empty list still shows one row.
			return list.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Valid only for goods positions; the footer position equals list.size() and has no
			// item.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				// The footer is inflated once and stored in the fragment's footerView and footer,
				// so the task and the scroll listener can change its text later.
				if (footerView == null) {
					// 预备好footer view，并绑定监听器
					footerView = layoutInflater
							.inflate(R.layout.list_moreitems, null);
					footerView.findViewById(R.id.ly_container)
							.setBackgroundColor(Color.parseColor("#fff0f0f0"));
					footer = (TextView) footerView
							.findViewById(R.id.textView);
					// The count includes the footer row: 8 goods give 9 and show no-more, 9 goods
					// give 10 and show load-next.
					int mySize = getCount();
					if (mySize == 0) {
						footer.setText("没有更多数据了");
						enableload = false;
					} else if (mySize < 10) {
						footer.setText("没有更多数据了");
						enableload = false;
					} else {
						footer.setText("加载下10条");
						enableload = true;
					}
					// Tapping the footer requests the next page in the same way as reaching the
					// end by scrolling, but without the requesting check.
					footer.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							footer.setText("加载中....");
							String order = null;
							try {
								OrderDto orderDto = (OrderDto) search_function_tv
										.getTag();
								order = orderDto.getValue();
							} catch (Exception e) {
								e.printStackTrace();
							}
							DataAsyncTask dataAsyncTask = new DataAsyncTask(
									DataAsyncTask.DATA_ADD);
							dataAsyncTask.execute(order, cate_id,
									String.valueOf(page + 1), timestamp);
						}
					});
				}
				// Only the footer text view is hidden, and only while there are fewer than 9
				// goods; the footer row itself stays in the list.
				if (getCount() < 10) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
				return footerView;
			} else {
				ViewHolder cacheViewHolder = null;
				// A recycled view is reused only if it contains item_pic and so carries a
				// ViewHolder tag; any other view is replaced by a freshly inflated goods row.
				if (convertView != null
						&& convertView.findViewById(R.id.item_pic) != null) {
					cacheViewHolder = (ViewHolder) convertView.getTag();
				} else {
					convertView = layoutInflater.inflate(
							R.layout.shop_layout_fragment_guangjie_shangpin_item,
							null);
					ImageView item_pic = (ImageView) convertView
							.findViewById(R.id.item_pic);
					TextView item_title = (TextView) convertView
							.findViewById(R.id.item_title);
					TextView item_desc = (TextView) convertView
							.findViewById(R.id.item_desc);
					TextView item_time = (TextView) convertView
							.findViewById(R.id.item_time);

					cacheViewHolder = new ViewHolder();
					cacheViewHolder.setItem_desc(item_desc);
					cacheViewHolder.setItem_pic(item_pic);
					cacheViewHolder.setItem_time(item_time);
					cacheViewHolder.setItem_title(item_title);

					convertView.setTag(cacheViewHolder);
				}
				if (list.size() > 0) {
					GoodItem goodItem = list.get(position);
					if (!isHiddenPic) {
						getImageDownloader().download(
								goodItem.getDefault_image(),
								cacheViewHolder.getItem_pic());
					}
					cacheViewHolder.getItem_time().setText(
							getTimeData(goodItem.getGoods_starttime(),
									goodItem.getGoods_endtime()));
					cacheViewHolder.getItem_title().setText(
							goodItem.getShorttitle());
					cacheViewHolder.getItem_desc().setText(goodItem.getTags());
					// The item click listener reads the GoodItem back from this tag.
					cacheViewHolder.getItem_pic().setTag(goodItem);
				}
				return convertView;
			}
		}

		/**
		 * Joins the start and end dates into one range string for the row's time label.
		 */
		private String getTimeData(String goods_starttime, String goods_endtime) {
			return getTime(goods_starttime) + " - "
					+ getTime(goods_endtime);
		}

		@SuppressLint("SimpleDateFormat")
		private String getTime(String time) {
			// Times arrive as whole seconds; appending "000" turns them into milliseconds, so
			// "1700000000" becomes 1700000000000, and a null or non-numeric value makes parseLong
			// throw.
			Date date = new Date(Long.parseLong(time + "000"));
			// Formats as year.month.day in the device's default time zone, with a new formatter on
			// each call.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			return sdf.format(date); // 时间戳转换成时间
		}

		/**
		 * Caches the four row views so a recycled row is filled without looking them up again.
		 */
		private class ViewHolder {
			private ImageView item_pic;// 商品图片
			private TextView item_title;// 商品标题
			private TextView item_desc;// 商品描述
			private TextView item_time;// 商品时间

			public ImageView getItem_pic() {
				return item_pic;
			}

			public void setItem_pic(ImageView item_pic) {
				this.item_pic = item_pic;
			}

			public TextView getItem_title() {
				return item_title;
			}

			public void setItem_title(TextView item_title) {
				this.item_title = item_title;
			}

			public TextView getItem_desc() {
				return item_desc;
			}

			public void setItem_desc(TextView item_desc) {
				this.item_desc = item_desc;
			}

			public TextView getItem_time() {
				return item_time;
			}

			public void setItem_time(TextView item_time) {
				this.item_time = item_time;
			}
		}
	}

	/*---------------------搜索框、分类框	------------------------*/
	
	private String timestamp;// 请求参数：返回时间

	/**
	 * Holds the sort orders (OrderDto); search_function_tv shows the chosen one and keeps it as
	 * its tag.
	 */
	private ListView listview_function;// 展示分类
	private TextView search_function_tv;
	private FunctionAdapter searchFunctionAdapter;

	/**
	 * Holds the categories (CateDto); search_type_tv shows the chosen one and keeps it as its tag.
	 */
	private ListView listview_type;// 展示分类
	private TextView search_type_tv;
	private TypeAdapter searchTypeAdapter;

	
	/**
	 * Toggles the sort-order list and closes the category list, so at most one drop-down is open
	 * at a time.
	 */
	@SuppressWarnings("deprecation")
	private void showOrHiddenSearchFunction() {
		
		if (listview_function.getVisibility() == View.VISIBLE) {
			listview_function.setVisibility(View.INVISIBLE);
		} else {
			listview_function.setVisibility(View.VISIBLE);
		}
		listview_type.setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggles the category list and closes the sort-order list.
	 */
	@SuppressWarnings("deprecation")
	private void showOrHiddenSearchType() {
		if (listview_type.getVisibility() == View.VISIBLE) {
			listview_type.setVisibility(View.INVISIBLE);
		} else {
			listview_type.setVisibility(View.VISIBLE);
		}
		listview_function.setVisibility(View.INVISIBLE);
	}
	
	class FunctionAdapter extends BaseAdapter {

		private ArrayList<OrderDto> list = new ArrayList<OrderDto>();

		/**
		 * A null or empty list keeps the current entries, but the adapter is still notified.
		 */
		public void refreshData(ArrayList<OrderDto> list) {
			if (list != null && list.size() > 0) {
				this.list.clear();
				this.list.addAll(list);
			}
			notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when it contains item_textview; otherwise a new
			// spinner row is inflated.
			if (convertView == null
					|| convertView.findViewById(R.id.item_textview) == null) {
				convertView = layoutInflater.inflate(
						R.layout.shop_spinner_goods_item, null);
			}
			TextView item_textview = (TextView) convertView
					.findViewById(R.id.item_textview);
			item_textview.setText(list.get(position).getName());
			return convertView;
		}

	}
	
	class TypeAdapter extends BaseAdapter {

		private ArrayList<CateDto> list = new ArrayList<CateDto>();

		/**
		 * Works like FunctionAdapter.refreshData: a null or empty list keeps the current
		 * categories.
		 */
		public void refreshData(ArrayList<CateDto> list) {
			if (list != null && list.size() > 0) {
				this.list.clear();
				this.list.addAll(list);
			}
			notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any non-null recycled view is reused, since this list only contains spinner rows.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.shop_spinner_goods_item, null);
			}
			TextView item_textview = (TextView) convertView
					.findViewById(R.id.item_textview);
			item_textview.setText(list.get(position).getCate_name());
			return convertView;
		}

	}


}
