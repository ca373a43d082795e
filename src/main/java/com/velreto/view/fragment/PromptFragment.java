/*
 * Shows a paged list of notifications for the stored user id and opens the thread a notification
 * points to. Page requests run on plain threads and come back through PromptHandler to getData,
 * which builds the list from the first page and appends every later one. onScroll requests the
 * next page when the last row shows, and isRequesting allows one request at a time. A tap loads
 * the thread's content in an AsyncTask, starts BBSContentActivity and, on success, shows the row
 * as read and lowers the app-wide unread notification count.
 */
package com.velreto.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSContent;
import com.velreto.dto.BBSContentDtoWithForumName;
import com.velreto.dto.NewNoticeDto;
import com.velreto.dto.PromptDto;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.BBSService;
import com.velreto.service.DBService;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;
import com.velreto.view.forum.BBSContentActivity;

import java.io.Serializable;
import java.util.List;

/**
 * 提醒Fragment
 *
 */
public class PromptFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	private ListView lvPromptList;
	/**
	 * Holds every page received so far; later pages are appended to its list.
	 */
	private PromptDto mPromptDto;
	private PromptAdapter mListAdapter;
	private boolean hasMore;
	/**
	 * Page number of the last page received; the next request asks for currentPage + 1.
	 */
	private int currentPage;
	private boolean isRequesting;
	private View mFooterView;
	private View viewNoItem;
	private Dialog mProgressDialog;
	private DBService mDBService;
	private Handler mHandler;
	
	/**
	 * Kept as the raw config string and passed unchanged to queryPrompt.
	 */
	private String uid;
	
	private ImageDownloader mImageDownlaoder;
	
	private NewNoticeDto newNotice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = 1;
		hasMore = true;
		isRequesting = false;
		mHandler = new PromptHandler();
		// Only a starting copy; a successful click reads the notice again before lowering it.
		newNotice = ((ZstjApp) getActivity().getApplication()).getNewNotice();
		initProgressDialog();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken from the activity passed in, before onCreate and onCreateView use them.
		mDBService = DBService.getSharedDBService(activity);
		mImageDownlaoder = ImageDownloader.getInstance(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_box_prompt_fragment, null);
		
		mFooterView = inflater.inflate(R.layout.bbs_requesting_more_item, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mFooterView.setLayoutParams(layoutParams);
		
		lvPromptList = (ListView) view.findViewById(R.id.listView_promptList);
		viewNoItem = view.findViewById(R.id.noItem);
		((TextView) viewNoItem.findViewById(R.id.textView_noItem)).setText("还没有提醒哦");
	
		// The dialog is shown here only for the first load. requestPrompt never shows it itself.
		// A recreated view lists what was fetched.
		if (mPromptDto == null) {
			mProgressDialog.show();
			uid = mDBService.getConfigItem("uid");
			requestPrompt(currentPage); 
		}	
		else {
			// Clearing mPromptDto first makes getData rebuild the adapter and footer on the new
			// ListView.
			PromptDto dto = mPromptDto;
			mPromptDto = null;
			getData(dto);
		}
			
		lvPromptList.setOnScrollListener(this);
		lvPromptList.setOnItemClickListener(this);

		return view;
	}
	
	private void initProgressDialog() {
		mProgressDialog = new Dialog(getActivity(), R.style.theme_dialog_alert);
		mProgressDialog.setContentView(R.layout.progress);
		mProgressDialog.setCancelable(false);
	}
	
	private void getData(PromptDto dto) {
		// Only the first page builds the adapter; any later page, even a repeated page 1, is
		// appended.
		if (mPromptDto == null) {
			mPromptDto = dto;
			mListAdapter = new PromptAdapter();
			// Example: page 1 of 1 clears hasMore and adds no footer, and if that page is empty
			// the empty view replaces the list.
			if (dto.getPage() >= dto.getPages()) {
				hasMore = false;
				if (dto.getList().size() == 0) {
					viewNoItem.setVisibility(View.VISIBLE);
					lvPromptList.setVisibility(View.GONE);
				}
			}
			else {
				// A new wrapper each time, since onCreateView inflates a new mFooterView for each
				// new ListView.
				LinearLayout ll = new LinearLayout(getActivity());
				ll.addView(mFooterView);
				lvPromptList.addFooterView(ll);
				lvPromptList.setFooterDividersEnabled(false);
			}
			// Set after the footer is added, which older ListView versions require.
			lvPromptList.setAdapter(mListAdapter);
		}
		else {
			mPromptDto.getList().addAll(dto.getList());
			mPromptDto.setPage(dto.getPage());
			mListAdapter.notifyDataSetChanged();
			// Example: after page 2 of 3 the footer stays; page 3 of 3 clears hasMore and hides
			// it.
			if (dto.getPage() == dto.getPages()) {
				hasMore = false;
				mFooterView.setVisibility(View.GONE);
			}
		}
		// Taken from the received page, which matches what was just stored or appended.
		currentPage = dto.getPage();
	}
	
	private void requestPrompt(final int page) {
		// Cleared only by the handler, so the page's result must arrive before onScroll asks
		// again.
		isRequesting = true;
		new Thread() {
			@Override
			public void run() {
				// A null result stands for a failed request and becomes HANDLE_CONNECT_ERROR.
				PromptDto dto = BBSService.getInstance().queryPrompt(uid, page);
				if (dto != null) {
					mHandler.obtainMessage(PromptHandler.HANDLE_GET_DATA, dto).sendToTarget();
				}
				else {
					mHandler.sendEmptyMessage(PromptHandler.HANDLE_CONNECT_ERROR);
				}
			}
		}.start();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (hasMore && !isRequesting) {
			// getCount includes the footer row, so reaching the footer's position triggers the
			// next request.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// Until the first page has come, the empty list asks for it again.
				requestPrompt(mPromptDto == null ? currentPage : currentPage + 1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// the footer row has no prompt behind it
		if (position >= mPromptDto.getList().size()) {
			return;
		}
		// Captured as final so the background and result steps work on the same list object.
		final PromptDto.Prompt dto = mPromptDto.getList().get(position);
		mProgressDialog.show();
		
		// doInBackground runs off the main thread; onPostExecute runs on it and may touch the
		// clicked row.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String tid = String.valueOf(dto.getTid());
				String page = String.valueOf(dto.getPage());
				
				BBSContentDtoWithForumName bbs_contentDto;
				List<BBSContent> data;
				try {
					// A null content object throws NullPointerException on getList, which the
					// catch turns into false.
					bbs_contentDto = BBSService.getInstance().getContentWithForumName(tid);
					data = bbs_contentDto.getList();
					// An empty post list counts as a failure and opens nothing.
					if (data.size() > 0) {
						Intent it = new Intent(getActivity(), BBSContentActivity.class);
						it.putExtra("tid", String.valueOf(dto.getTid()));
						it.putExtra("dataList", (Serializable) data);
						it.putExtra("publicName", bbs_contentDto.getForumName());
						// The page goes as an int extra while tid goes as a string.
						it.putExtra("page", dto.getPage());
						startActivity(it);
						return true;
					}
					else {
						return false;
					}
				}
				catch (NullPointerException e) {
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// The dialog was shown in onItemClick; dismissing it comes before the result is
				// handled.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// False covers both a failed request and a missing post; on success the clicked
				// row's texts switch to the read colors the adapter uses.
				if (result == false) {
					Toast.makeText(getActivity(), "连接错误或贴子不存在", Toast.LENGTH_SHORT).show();
				}
				else {
					((TextView) view.findViewById(R.id.textView_eventUname)).setTextColor(Color.rgb(153, 153, 153));
					((TextView) view.findViewById(R.id.textView_eventTitle)).setTextColor(Color.rgb(153, 153, 153));
					((TextView) view.findViewById(R.id.textView_eventSubject)).setTextColor(Color.rgb(153, 153, 153));
					// Only a new prompt lowers the count, so opening one again leaves it.
					if (dto.isNew()) {
						dto.setNew(false);
						newNotice = ((ZstjApp) getActivity().getApplication()).getNewNotice();
						// Example: an unread count of 4 becomes 3.
						newNotice.setNewPrompt(newNotice.getNewPrompt() - 1);
						((ZstjApp) getActivity().getApplication()).setNewNotice(newNotice);
					}
				}
			}
			
		}.execute((Void) null);
	}
	
	/**
	 * Reads mPromptDto on each call, so appended pages show after notifyDataSetChanged.
	 */
	class PromptAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPromptDto.getList().size();
		}

		@Override
		public Object getItem(int position) {
			return mPromptDto.getList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.message_box_prompt_list_item, null);
			}
			
			PromptDto.Prompt prompt = mPromptDto.getList().get(position);
			ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
			TextView tvUserName = (TextView) convertView.findViewById(R.id.textView_eventUname);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.textView_eventTitle);
			TextView tvSubject = (TextView) convertView.findViewById(R.id.textView_eventSubject);
			TextView tvTime = (TextView) convertView.findViewById(R.id.textView_time);
			
			mImageDownlaoder.download(prompt.getEventAvatar(), ivAvatar);
			tvUserName.setText(prompt.getEventUname());
			tvTitle.setText(prompt.getEventTitle());
			tvSubject.setText(prompt.getEventSubject());
			tvTime.setText(PrettyDateFormat.format(prompt.getDateLine(), "## HH:mm", "MM-dd HH:mm"));
			
			// Unread rows use different text colors from read ones; a successful click switches
			// the row to the read colors.
			if (prompt.isNew()) {
				tvUserName.setTextColor(Color.rgb(103, 147, 218));
				tvTitle.setTextColor(Color.rgb(0, 0, 0));
				tvSubject.setTextColor(Color.rgb(102, 102, 102));
			}
			else {
				tvUserName.setTextColor(Color.rgb(153, 153, 153));
				tvTitle.setTextColor(Color.rgb(153, 153, 153));
				tvSubject.setTextColor(Color.rgb(153, 153, 153));
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may update views.
	 */
	@SuppressLint("HandlerLeak")
	class PromptHandler extends Handler {
		private static final int HANDLE_GET_DATA = 0;
		private static final int HANDLE_CONNECT_ERROR = 1;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The user may have left the screen while the request ran; there is nothing to show on.
			if (getActivity() == null) {
				// Cleared even when detached, or onScroll could never request again.
				isRequesting = false;
				return;
			}
			switch (msg.what) {
			case HANDLE_GET_DATA:
				getData((PromptDto) msg.obj);
				break;
			// Last case, so falling out of the switch needs no break.
			case HANDLE_CONNECT_ERROR:
                Toast.makeText(getActivity(), "你的网络好像不太给力", Toast.LENGTH_SHORT).show();
			}
			isRequesting = false;
			// Dismissed after every result, which closes the dialog onCreateView showed for the
			// first load.
			mProgressDialog.dismiss();
		}
	}
	
}
