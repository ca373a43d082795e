package com.velreto.view.forum;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.CoinDetailDto;
import com.velreto.service.DataService;
import com.velreto.service.UserManager;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.MyGroupListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the credit log as an expandable list grouped by note name, with a pinned group header. The
 * first data comes from the "data" intent extra, and later data from a network refresh.
 */
public class MyCoinDetailsActivity extends NightModeActivity {

	private MyGroupListView mycoindetail_group;
	private MyGroupListAdapter myGroupListAdapter;
	private MyCoinDetailTask myCoinDetailTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycoindetails_layout);
		mycoindetail_group = (MyGroupListView) findViewById(R.id.mycoindetail_group);
		((TextView) findViewById(R.id.tvItemTitle)).setText("我的任务");

		findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		// The pinned header uses the same layout as the group rows, so configureGroupHeader fills
		// in the same title view.
		View header = getLayoutInflater().inflate(R.layout.mycoindetails_header,
				null);
		mycoindetail_group.setHeaderView(header);
		try {
			// This is an unchecked cast. A non-list extra throws ClassCastException, which is
			// caught below and leaves the list empty.
			ArrayList<CoinDetailDto> mycoindetails = (ArrayList<CoinDetailDto>) getIntent()
					.getSerializableExtra("data");
			if (mycoindetails != null) {
				if (myGroupListAdapter == null) {
					myGroupListAdapter = new MyGroupListAdapter(this,
							mycoindetails);
					mycoindetail_group.setAdapter(myGroupListAdapter);
					mycoindetail_group.expand();
				} else {
					myGroupListAdapter.refreshData(mycoindetails);
					myGroupListAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every call starts a new task. The field holds only the latest one.
	 */
	public void onRefresh(View v) {
		myCoinDetailTask = new MyCoinDetailTask();
		myCoinDetailTask.execute();
	}

	/**
	 * Each group is a CoinDetailDto, and its children are that item's getList() entries.
	 */
	private class MyGroupListAdapter extends BaseExpandableListAdapter implements
			MyGroupListView.GroupHeaderAdapter, SectionIndexer {
		private Context mContext;
		private ArrayList<CoinDetailDto> data;

		public MyGroupListAdapter(Context mContext,
				ArrayList<CoinDetailDto> data) {
			this.mContext = mContext;
			this.data = data;
		}

		/**
		 * The held list is cleared before copying. If the argument is that same list, the adapter
		 * ends up empty. The list passed to the constructor is held by reference, so it gets
		 * changed here too.
		 */
		public void refreshData(ArrayList<CoinDetailDto> data) {
			this.data.clear();
			this.data.addAll(data);
			this.notifyDataSetInvalidated();
			System.gc();
		}

		public Object getChild(int groupPosition, int childPosition) {
			return data.get(groupPosition).getList().get(childPosition);
		}

		/**
		 * Ids are just positions, which matches hasStableIds returning false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.mycoindetails_listitem, null);
			}
			CoinDetailDto.CoinDetailItem item = (CoinDetailDto.CoinDetailItem) getChild(groupPosition,
					childPosition);
			((TextView) convertView
					.findViewById(R.id.mycoindetails_listitem_time))
					.setText(item.getDateline());
			((TextView) convertView
					.findViewById(R.id.mycoindetails_listitem_optname))
					.setText(item.getOptname());
			((TextView) convertView
					.findViewById(R.id.mycoindetails_listitem_extcredits2))
					.setText(item.getExtcredits2());
			((TextView) convertView
					.findViewById(R.id.mycoindetails_listitem_extcredits4))
					.setText(item.getExtcredits4());
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return data.get(groupPosition).getList().size();
		}

		public Object getGroup(int groupPosition) {
			return data.get(groupPosition);
		}

		public int getGroupCount() {
			return data.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.mycoindetails_header, null);
			}
			((TextView) convertView
					.findViewById(R.id.mycoindetail_header_title))
					.setText(data.get(groupPosition).getNoteName());
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		public int getPositionForSection(int section) {
			return section;
		}

		public int getSectionForPosition(int position) {
			return position;
		}

		public Object[] getSections() {
			return null;
		}

		/**
		 * Returns 2 only on a group's last child, so the header can be pushed up. With 3 children,
		 * child 2 gives 2 and children 0 and 1 give 1.
		 */
		public int getGroupHeaderState(int groupPosition, int childPosition) {
			final int childCount = getChildrenCount(groupPosition);
			// 2: header pushed up by the next group, 1: header visible
			if (childPosition == childCount - 1) {
				return 2;
			} else {
				return 1;
			}
		}

		/**
		 * The alpha value is ignored, and both credit columns are always shown.
		 */
		public void configureGroupHeader(View header, int groupPosition,
				int childPosition, int alpha) {
			((TextView) header.findViewById(R.id.mycoindetail_header_title))
					.setText(data.get(groupPosition).getNoteName());
			header
					.findViewById(R.id.mycoindetails_header_extcredits2)
					.setVisibility(View.VISIBLE);
			header
					.findViewById(R.id.mycoindetails_header_extcredits4)
					.setVisibility(View.VISIBLE);
		}

		public void setGroupClickStatus(int groupPosition, int status) {
		}

		/**
		 * Click status is not tracked, so this is always 0.
		 */
		public int getGroupClickStatus(int groupPosition) {
			return 0;
		}
	}

	private class MyCoinDetailTask extends
			AsyncTask<String, String, ArrayList<CoinDetailDto>> {

		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected ArrayList<CoinDetailDto> doInBackground(String... params) {
			String uid = UserManager.sharedUserManager(getApplicationContext())
					.getUid();
			HashMap<String, String> postData = new HashMap<String, String>();
			// The request names the "credit" controller and the "creditLog" method for the current
			// uid.
			postData.put("c", "credit");
			postData.put("m", "creditLog");
			postData.put("uid", uid);
			return DataService.getCionDetail(postData);
		}

		protected void onPostExecute(ArrayList<CoinDetailDto> result) {
			// A null result only closes the dialog. An empty result shows a toast and keeps the
			// current list.
			if (result != null) {
				try {
					if (result.size() == 0) {
						Toast.makeText(MyCoinDetailsActivity.this, "近期暂无相关记录",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
						return;
					}
					if (myGroupListAdapter == null) {
						myGroupListAdapter = new MyGroupListAdapter(
								MyCoinDetailsActivity.this, result);
						mycoindetail_group.setAdapter(myGroupListAdapter);
						mycoindetail_group.expand();
					} else {
						myGroupListAdapter.refreshData(result);
						myGroupListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			mProgressDialog.dismiss();
		}
	}
}
