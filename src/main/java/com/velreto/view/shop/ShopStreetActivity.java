/*
 * Shows a list of shop categories loaded in the background and lets the user open a category or
 * check their orders. onResume starts ListAsyncTask while the adapter holds no items, and its
 * result fills StreetAdapter, which binds each ShopCate to a recycled row through
 * StreetViewHolder. Tapping a row either shows an alert dialog or hands the category id and name,
 * with street_type, to CarsListActivity's task. onClickMyOrders fetches the user's orders first
 * and opens ShopMyOrderListActivity only when there is at least one; without a uid it offers to
 * log in.
 */
package com.velreto.view.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.MyOrderListItemDto;
import com.velreto.dto.shop.ShopCate;
import com.velreto.imageviewloader.ImageDownloadLocation;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;

import java.util.ArrayList;

public class ShopStreetActivity extends BaseShopActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		disableSlideBack();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopstreet_layout);
		
		setBackPressShowBackDialog();
		
		// dip10 holds what DensityUtils.dip2px returns for 10 on this activity; both
		// StreetViewHolder.setData overloads pass it as the corner-rounding argument for item
		// images.
		dip10 = DensityUtils.dip2px(this, 10);

		findViewById(R.id.titleName).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.titleName)).setText("商业街");

		shopstreet_list = (ListView) findViewById(R.id.shopstreet_list);
		// Built with this.new because the adapter is an inner class that uses the activity's
		// getLayoutInflater and StreetViewHolder.
		streetAdapter = this.new StreetAdapter();

		shopstreet_list.setAdapter(streetAdapter);

		shopstreet_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes the adapter's listdata directly, so it matches the
				// row drawn by getView.
				ShopCate cate = (ShopCate) streetAdapter.getItem(position);
				// An isInvestment value of 1 only shows a one-button dialog and opens nothing; any
				// other value opens the category's list.
				if (cate.getIsInvestment() == 1) {
					final Dialog dialog = new Dialog(ShopStreetActivity.this,
							R.style.theme_dialog_alert);
					dialog.setContentView(R.layout.shop_street_alert_dialog);
					dialog.findViewById(R.id.pchange_alert_dialog_btnok)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					CarsListActivity.ListAsyncTask.instanceInitDataStartActivity(
							ShopStreetActivity.this, street_type,
							cate.getCate_id(), cate.getCate_name());
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is fetched only while it is empty, so coming back from another screen keeps the
		// loaded rows; a failed or empty load leaves it empty and the next resume tries again.
		if (streetAdapter == null || streetAdapter.listdata == null
				|| streetAdapter.listdata.size() == 0) {
			new ListAsyncTask().execute();
		}

	}

	protected boolean isHiddenBackBtn() {
		return true;
	}

	/**
	 * Fetches the categories off the main thread; the progress dialog opens before the request and
	 * closes after it, whatever the result.
	 */
	class ListAsyncTask extends AsyncTask<String, String, ArrayList<ShopCate>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ArrayList<ShopCate> doInBackground(String... params) {
			return ShopStreetService
					.getShopStreet(null);
		}

		protected void onPostExecute(ArrayList<ShopCate> result) {
			// A null or empty result keeps the rows already shown instead of clearing them.
			if (result != null && result.size() > 0) {
				streetAdapter.refreshData(result);
			}
			dismissProgressDialog();
		};
	}

	private ListView shopstreet_list;
	

	private StreetAdapter streetAdapter;
	
	private int dip10 = 0;

	/**
	 * Caches the image and text views of one row, so a recycled row is rebound without looking its
	 * children up again.
	 */
	class StreetViewHolder {
		private ImageView image;
		private TextView textview;
		
		public StreetViewHolder(View view) {
			this.image = (ImageView) view.findViewById(R.id.street_item_image);
			this.textview = (TextView) view.findViewById(R.id.street_item_text);
		}

		public ImageView getImage() {
			return image;
		}

		public TextView getTextview() {
			return textview;
		}

		/**
		 * Rounds a bundled drawable rather than a downloaded image; getView only calls the
		 * ShopCate overload.
		 */
		public void setData(int image_resid, String title) {
			Bitmap bitmap = BitmapFactory.decodeResource(ShopStreetActivity.this.getResources(), image_resid);
			bitmap = ImageDownloadLocation.getRoundCornerBitmap(bitmap,dip10);
			this.image.setImageBitmap(bitmap);
			this.textview.setText(title);
		}

		public void setData(ShopCate data) {
			imageDownloadLocation.download(data.getCate_image(), image,dip10);
			textview.setText(data.getCate_name());
		}

	}

	class StreetAdapter extends BaseAdapter {
		/**
		 * This list object is never replaced, only cleared and refilled, so getCount, getItem and
		 * the click handler always read the same instance.
		 */
		ArrayList<ShopCate> listdata = new ArrayList<ShopCate>();

		/**
		 * Replaces all rows at once; null or empty input is ignored, so the list cannot be emptied
		 * through this method.
		 */
		public void refreshData(ArrayList<ShopCate> data) {
			if (data != null && data.size() > 0) {
				listdata.clear();
				listdata.addAll(data);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return listdata.size();
		}

		@Override
		public Object getItem(int position) {
			return listdata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and given a holder tag only when there is no recycled view; a
			// recycled view already carries its holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.shopstreet_layout_listitem, null);
				StreetViewHolder holder = new StreetViewHolder(convertView);
				convertView.setTag(holder);
			}
			ShopCate shopCate = listdata.get(position);
			StreetViewHolder holder = (StreetViewHolder) convertView.getTag();
			holder.setData(shopCate);
			return convertView;
		}
	}

	public void onClickMyOrders(View v) {
		String uid = UserManager.sharedUserManager(getApplicationContext())
				.getUid();
		// A null uid is treated as not logged in.
		if (uid != null) {
			new AsyncTask<String, String, ArrayList<MyOrderListItemDto>>() {

				@Override
				protected void onPreExecute() {
					mProgressDialog.show();
				}

				@Override
				protected ArrayList<MyOrderListItemDto> doInBackground(String... params) {
					return ShopStreetService.getMyOrderList(UserManager
							.sharedUserManager(getApplicationContext())
							.getUid(), "1");
				}
				
				@Override
				protected void onPostExecute(ArrayList<MyOrderListItemDto> result) {
					mProgressDialog.dismiss();
					// A null result is reported as a network problem and an empty list as having
					// no orders; only a non-empty list is passed on as the "data" extra.
					if(result != null){
						if(result.size() == 0){
							Toast.makeText(ShopStreetActivity.this, "您目前还没有订单！", Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(ShopStreetActivity.this, ShopMyOrderListActivity.class);
							intent.putExtra("data", result);
							startActivity(intent);
						}
					}else{
						Toast.makeText(ShopStreetActivity.this, "您的网络不给力，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute("1", "10");
		}else{
			toastToLogin();
		}

	}

	/**
	 * Shows a yes/no dialog rather than a toast: "是" opens LoginActivity and "否" just closes the
	 * dialog.
	 */
	private void toastToLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请先登录")
				.setMessage("您还没有登录，是否现在登录？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ShopStreetActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("否", null).show();
	}
}
