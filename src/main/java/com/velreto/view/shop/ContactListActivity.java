/*
 * Shows a list of customer-service contacts passed in by the caller and lets the user either dial
 * one or open a chat with one. onCreate reads the list from the intent and finishes early when
 * there is nothing to show; otherwise it binds the list through ContactListAdapter, whose rows
 * call dial or pmWith from their two buttons. The activity and the adapter share the list field,
 * which is only assigned in onCreate.
 */
package com.velreto.view.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.chat.ConversationDto;
import com.velreto.dto.shop.CustomerServiceDto;
import com.velreto.service.UserManager;
import com.velreto.util.HttpQuery;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.forum.ChatActivity;

import java.util.ArrayList;

public class ContactListActivity extends BaseShopActivity {

	private LayoutInflater inflater;

	/**
	 * Set once in onCreate from the "data" extra; the adapter reads it for both the row count and
	 * the row contents.
	 */
	ArrayList<CustomerServiceDto> list;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.car_layout_contact_list);

		try {
			// A missing extra gives null, and an extra of another type throws ClassCastException,
			// which is swallowed. Both leave list null and fall into the empty-list branch below.
			list = (ArrayList<CustomerServiceDto>) this.getIntent()
					.getSerializableExtra("data");
		} catch (Exception e) {
		}

		inflater = this.getLayoutInflater();

		// A missing or empty list shows a toast, sets RESULT_CANCELED and finishes before any view
		// setup, so the adapter never sees a null list.
		if (list == null || list.size() == 0) {
			Toast.makeText(this, "暂无相关信息", Toast.LENGTH_SHORT).show();
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}

		// A null or whitespace-only "_publicName" extra falls back to the built-in default title.
		String name = this.getIntent().getStringExtra("_publicName");
		if(name == null || "".equals(name.trim())){
			name = "金牌销售" ;
		}
		this.setTitleName(name);
		listView = (ListView) this.findViewById(R.id.listview);
		listView.setAdapter(new ContactListAdapter());
	}

	@Override
	protected boolean isHiddenBackBtn() {
		return false;
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView headImageView;
		TextView nameTextView;
		View telUs;
		View pmUs;
		View vSpace;
	}

	class ContactListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.car_layout_contact_list_item, null);
				holder = new ViewHolder();
				holder.headImageView = (ImageView) convertView
						.findViewById(R.id.iv_contact_list_head);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.tv_contact_list_position);
				holder.telUs = convertView
						.findViewById(R.id.btn_contact_list_tel);
				holder.pmUs = convertView
						.findViewById(R.id.btn_contact_list_pm);
				holder.vSpace = convertView.findViewById(R.id.v_space);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The spacer shows only above the first row. It is reset on every bind because a
			// recycled view may have been row 0 before.
			if (position == 0) {
				holder.vSpace.setVisibility(View.VISIBLE);
			} else {
				holder.vSpace.setVisibility(View.GONE);
			}
			final CustomerServiceDto item = list.get(position);

			// The placeholder is set before the download, so a recycled row does not keep the
			// previous contact's picture while the new one loads.
			holder.headImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.contact));
			imageDownloader.download(item.getCsHead(), holder.headImageView);

			holder.nameTextView.setText(item.getCsName());

			// Listeners are replaced on every bind, so each button acts on the contact now shown
			// in the row and not on the one the recycled view was built for.
			holder.telUs.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dial(item.getTelNumber());
				}
			});
			holder.pmUs.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pmWith(item.getUid(), item.getUname());
				}
			});
			return convertView;
		}
	}

	private void dial(String num) {
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + num));
		startActivity(intent);
	}

	private void pmWith(String  withUid, String withUname) {
		String uid = UserManager.sharedUserManager(getApplicationContext())
				.getUid();
		// With no signed-in user id, the user is sent to the login screen and no chat is opened;
		// tapping again after login retries.
		if (TextUtils.isEmpty(uid)) {
			this.startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			return;
		}
		
		// Both ids are parsed with Integer.valueOf, so they must be decimal strings. For example,
		// uid "42" and withUid "7" give 42 and 7, while a non-numeric id throws
		// NumberFormatException.
		ConversationDto conversation = new ConversationDto(-1, Integer.valueOf(uid),
				Integer.valueOf(withUid), withUname, HttpQuery.getUserHead(withUid),
				null, 0, 0);
		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra("conversation", conversation);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing ChatActivity to the front and closes the
		// activities above it, rather than stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}

}
