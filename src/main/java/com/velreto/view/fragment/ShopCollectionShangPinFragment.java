/*
 * Shows the user's collected goods in a list, opens a product or car detail page on tap and
 * removes a good after a confirmed long press. onActivityCreated reads the picture flag and calls
 * initData, which wires both handlers and runs a DataAsyncTask to load the goods through
 * ShopStreetService behind a progress dialog. The PullAdapter is created and attached only when a
 * load returns a non-null list. Both handlers read the GoodItem from the tag that
 * PullAdapter.getView puts on each row's item_pic, not from the adapter. Each successful removal
 * starts another DataAsyncTask to reload the rows.
 */
package com.velreto.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.dto.shop.CarDetailInfoDto;
import com.velreto.dto.shop.GoodsDto.GoodItem;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.ShopStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.shop.CarDetailsActivity;
import com.velreto.view.shop.ProductDetailsActivity;
import com.velreto.view.shop.ShopCollectionFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShopCollectionShangPinFragment extends
        ShopBaseFragment<ShopCollectionFragmentActivity> {

	/**
	 * Null until the first non-null load; later loads reuse the same instance.
	 */
	private PullAdapter pullAdapter;
	private ListView pullView;
	/**
	 * Set in onActivityCreated and used by PullAdapter.getView to inflate rows.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * When true, getView starts no image download.
	 */
	private boolean isHiddenPic;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_layout_fragment_collection_shangpin, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Obtained before initData starts the load, so it is ready when rows are inflated.
		layoutInflater = getLayoutInflater(savedInstanceState);
		// Off WIFI the config item is only seeded with "0" when absent; its value is not read in
		// this fragment.
		if (!NetUtil.isWIFI(factivity)) {
			String state = getDBService().getConfigItem(
					"hiddienWIFIMoreData");
			if (state == null) {
				getDBService().addConfigItem("hiddienWIFIMoreData", "0");
			}
		}
		isHiddenPic = NetUtil.isHiddenPic(factivity);
		// Called here, after onCreateView has returned the layout, because initData finds the list
		// through getView().
		initData();
	}
	
	private void initData() {
        pullView = (ListView) getView().findViewById(R.id.pullView);
		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The GoodItem comes from the item_pic tag set in PullAdapter.getView; a
					// missing tag or failed lookup throws, the catch prints it, and the tap opens
					// nothing.
					final GoodItem item = (GoodItem) view.findViewById(R.id.item_pic).getTag();
					final String goods_id = item.getGoods_id();
					final String title = item.getShorttitle();
					
					// Car-street goods open the car detail page
					if (BaseShopActivity.TYPE_CARS_CAR4S.equals(item.getType())
							|| BaseShopActivity.TYPE_CARS_CARWASH.equals(item.getType())
							|| BaseShopActivity.TYPE_CARS_STREET.equals(item.getType())) {
						// Car goods go to CarDetailsActivity with the item's own type; a null
						// result or a detached fragment opens nothing and shows no message.
						new AsyncTask<Void, Void, CarDetailInfoDto>() {

							@Override
							protected CarDetailInfoDto doInBackground(
									Void... params) {
								return CarsStreetService.getCarDetailInfoDto(goods_id, item.getType());
							}

							@Override
							protected void onPostExecute(CarDetailInfoDto goodsInfo) {
								super.onPostExecute(goodsInfo);
								if (goodsInfo != null && isAdded()) {
									Intent it = new Intent(factivity,
											CarDetailsActivity.class);
									it.putExtra("carInfo", goodsInfo);
									it.putExtra("_publicName", title);
									startActivity(it);
								}
							}
							
						}.execute();
					} else {
						// Other goods open ProductDetailsActivity under the same null and isAdded
						// checks.
						new AsyncTask<Void, Void, GoodsInfoDto>() {

							@Override
							protected GoodsInfoDto doInBackground(
									Void... params) {
								return ShopStreetService.getGoodsInfo(goods_id, 0);
							}

							@Override
							protected void onPostExecute(GoodsInfoDto goodsInfo) {
								super.onPostExecute(goodsInfo);
								if (goodsInfo != null && isAdded()) {
									Intent it = new Intent(factivity,
											ProductDetailsActivity.class);
									it.putExtra("goodsInfo", goodsInfo);
									it.putExtra("_publicName", title);
									startActivity(it);
								}
							}
							
						}.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		pullView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The goods id is read from the row's item_pic tag before the dialog opens, so the
				// removal targets the row that was pressed.
				final GoodItem item = (GoodItem) view.findViewById(R.id.item_pic).getTag();
				final String goods_id = item.getGoods_id();
				new AlertDialog.Builder(factivity)
						.setTitle("您确定要取消此商品收藏吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {

											new AsyncTask<Void, Void, Boolean>() {

												@Override
												protected Boolean doInBackground(
														Void... params) {
													return ShopStreetService
															.removeCollectionProduct(
																	getDBService(),
																	goods_id);
												}

												@Override
												protected void onPostExecute(
														Boolean result) {
													super.onPostExecute(result);
													// Only a successful removal reloads; the new
													// DataAsyncTask shows the progress dialog again and
													// replaces the rows.
													if (result) {
														DataAsyncTask asyncTask = new DataAsyncTask(
																factivity);
														asyncTask.execute();

													}
												}

											}.execute();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();

				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});

		// First load; the adapter is attached when it returns a list.
		DataAsyncTask asyncTask = new DataAsyncTask(factivity);
		asyncTask.execute();
	}

	/**
	 * Row adapter for the goods list; unlike the shop list it is created once and then refilled
	 * through refreshData.
	 */
	class PullAdapter extends BaseAdapter {
		private ArrayList<GoodItem> list = new ArrayList<GoodItem>();

		/**
		 * Null is ignored; an empty list clears the rows and a non-empty one replaces them, both
		 * followed by notifyDataSetInvalidated.
		 */
		public void refreshData(ArrayList<GoodItem> arrayList) {
			if (arrayList != null) {
				if (arrayList.size() <= 0) {
					list.clear();
					notifyDataSetInvalidated();
				} else if (arrayList.size() > 0) {
					list.clear();
					list.addAll(arrayList);
					notifyDataSetInvalidated();
				}
			}
		}

		/**
		 * Appends to the rows; null or empty input does nothing.
		 */
		public void addNewData(ArrayList<GoodItem> arrayList) {
			if (arrayList != null && arrayList.size() > 0) {
				list.addAll(arrayList);
				notifyDataSetChanged();
			}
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

			ViewHolder cacheHolder = null;
			// Reuses a recycled view only if it contains item_pic; otherwise inflates the row and
			// caches its four views in a ViewHolder stored as the tag.
			if (convertView == null || convertView.findViewById(R.id.item_pic) == null) {
				convertView = layoutInflater
						.inflate(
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

				cacheHolder = new ViewHolder();
				cacheHolder.setItem_desc(item_desc);
				cacheHolder.setItem_pic(item_pic);
				cacheHolder.setItem_time(item_time);
				cacheHolder.setItem_title(item_title);
				convertView.setTag(cacheHolder);
			} else
				cacheHolder = (ViewHolder) convertView.getTag();

			if (list.size() > 0) {
				GoodItem goodItem = list.get(position);

				if (!isHiddenPic) {
					getImageDownloader().download(
							goodItem.getDefault_image(),
							cacheHolder.getItem_pic());

				}
				cacheHolder
						.getItem_time()
						.setText(
								getTimeData(goodItem.getGoods_starttime(),
										goodItem.getGoods_endtime()));
				cacheHolder.getItem_title().setText(goodItem.getShorttitle());
				cacheHolder.getItem_desc().setText(goodItem.getTags());
				// Both click handlers read this tag, so it has to be set on every bind.
				cacheHolder.getItem_pic().setTag(goodItem);
			}

			return convertView;
		}

		/**
		 * Joins the two formatted dates with " - ".
		 */
		private String getTimeData(String start, String end) {
			return getTime(start) + " - " + getTime(end);
		}

		// Converts a Unix timestamp in seconds to a date string
		@SuppressLint("SimpleDateFormat")
		private String getTime(String time) {
			// Appending "000" multiplies the seconds by 1000, e.g. "1500000000" becomes
			// 1500000000000 ms; a null value becomes "null000" and Long.parseLong throws
			// NumberFormatException.
			Date date = new Date(Long.parseLong(time + "000"));
			// Uses the device's default locale and time zone, so the day shown depends on the
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

			return sdf.format(date);
		}

		/**
		 * Holds the four views of one row so rebinding needs no findViewById.
		 */
		private class ViewHolder {

			private ImageView item_pic;
			private TextView item_title;
			private TextView item_desc;
			private TextView item_time;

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

	/**
	 * Loads the collected goods off the UI thread. The adapter is created and attached on the
	 * first result. A null result changes nothing, an empty one clears the rows, and the dialog
	 * is dismissed either way.
	 */
	class DataAsyncTask extends
			AsyncTask<String, Integer, ArrayList<GoodItem>> {

		public DataAsyncTask(Context context) {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the worker starts; onPostExecute dismisses it on both
			// the null and non-null paths.
			showProgressDialog();
		}

		@Override
		protected ArrayList<GoodItem> doInBackground(String... params) {
			// Runs on the worker thread, so the database read stays off the UI thread.
			return ShopStreetService
					.getCollectionProduct(getDBService());
		}

		@Override
		protected void onPostExecute(ArrayList<GoodItem> result) {
			super.onPostExecute(result);
			if (result != null) {
				if (pullAdapter == null) {
					pullAdapter = new PullAdapter();
					pullView.setAdapter(pullAdapter);
					pullAdapter.refreshData(result);
				} else {
					pullAdapter.refreshData(result);
				}
				dismissProgressDialog();
			} else
				dismissProgressDialog();
		}
	}

}
