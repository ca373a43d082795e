/*
 * Shows a paged list of private-message conversations for the user id stored in the config table.
 * Worker threads fetch each page from BBSService and post the result to PmHandler, whose
 * handleMessage runs on the main thread and passes it to getData. getData either replaces the list
 * (first load or page 1) or appends a later page, and sets hasMore, the footer and the empty view
 * to match. onScroll asks for the next page once the last row shows, and isRequesting keeps it to
 * one request at a time. Tapping a row loads that conversation on a thread, opens
 * SendInfoMessageActivity, then the handler marks the row read and lowers the app-wide unread
 * count.
 */
package com.velreto.view.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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

import com.velreto.dto.NewNoticeDto;
import com.velreto.dto.PmDto;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.BBSService;
import com.velreto.service.DBService;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;
import com.velreto.view.forum.SendInfoMessageActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 短消息Fragment
 *
 */
public class PmFragment extends Fragment implements AbsListView.OnScrollListener {
	
	private ListView lvPmList;
	private PmDto mPmDto;
	private PmAdapter mListAdapter;
	private boolean hasMore;
	/**
	 * Page number of the last page merged into mPmDto; onScroll asks for currentPage + 1 next.
	 */
	private int currentPage;
	/**
	 * Set by requestPm and cleared at the end of every handled message; while true, onScroll
	 * starts no new request.
	 */
	private boolean isRequesting;
	/**
	 * True while a row-click thread is loading a conversation; the handler keeps the progress
	 * dialog up during that time.
	 */
	private boolean isGettingPmInfo;
	private View mFooterView;
	/**
	 * Wrapper holding mFooterView; getData adds it to the list only when the footer count is zero.
	 */
	private LinearLayout llFooter;
	private View viewNoItem;
	private Dialog mProgressDialog;
	private DBService mDBService;
	/**
	 * Public and static, so any code can set it without a reference to this fragment; onResume
	 * clears it and reloads page 1.
	 */
	public static boolean needRefresh;
	private Handler mHandler;
	
	private int uid;
	
	/**
	 * Every avatar in the adapter is loaded through this shared downloader.
	 */
	private ImageDownloader mImageDownlaoder;
	
	private NewNoticeDto newNotice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDBService = DBService.getSharedDBService(getActivity());
		currentPage = 1;
		hasMore = true;
		isGettingPmInfo = false;
		needRefresh = false;
		isRequesting = false;
		mImageDownlaoder = ImageDownloader.getInstance(getActivity());
		mHandler = new PmHandler();
		// Only a starting copy; the handler reads the notice again from the application before
		// changing it.
		newNotice = ((ZstjApp) getActivity().getApplication()).getNewNotice();
		// Built here in onCreate because onCreateView may call requestPm, which shows it.
		initProgressDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			needRefresh = false;
			requestPm(1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_box_pm_fragment, null);
		
		mFooterView = inflater.inflate(R.layout.bbs_requesting_more_item, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mFooterView.setLayoutParams(layoutParams);
		// Wrapping the footer lets getData add and detect it as one footer view.
		llFooter = new LinearLayout(getActivity());
		llFooter.addView(mFooterView);
		
		lvPmList = (ListView) view.findViewById(R.id.listView_pmList);
		viewNoItem = view.findViewById(R.id.noItem);
		((TextView) viewNoItem.findViewById(R.id.textView_noItem)).setText("还没有私信哦");
		
		// Loads only while nothing has been fetched yet; a recreated view lists what was fetched.
		// The "uid" config item must parse as an integer, or Integer.valueOf throws.
		if (mPmDto == null) {
			uid = Integer.valueOf(mDBService.getConfigItem("uid"));
			requestPm(currentPage);
		}
		else {
			// Clearing mPmDto first makes getData take its first-load branch, so the new ListView
			// gets a new adapter and the footer again.
			PmDto dto = mPmDto;
			mPmDto = null;
			getData(dto);
		}
		
		lvPmList.setOnScrollListener(this);
		
		lvPmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// the footer row has no message behind it
				if (position >= mPmDto.getList().size()) {
					return;
				}
				// Shown before the thread starts and dismissed by the handler only after
				// isGettingPmInfo is false again.
				mProgressDialog.show();
				final PmDto.Pm pm = mPmDto.getList().get(position);
				new Thread() {
					public void run() {
						isGettingPmInfo = true;
						String fromuid = String.valueOf(uid);
						String touid;
						String username;
						// The other party is the recipient unless the recipient is this user.
						// Example: with uid 5, a message to 9 gives touid 9 and the recipient's
						// name, while a message from 9 to 5 gives touid 9 and the sender's name.
						if (pm.getMsgToUid() != uid) {
							touid = String.valueOf(pm.getMsgToUid());
							username = pm.getMsgToUname();
						}
						else {
							touid = String.valueOf(pm.getMsgFromUid());
							username = pm.getMsgFromUname();
						}
						final Map<String, String> sendDataParam = new HashMap<String, String>();
				        sendDataParam.put("fromuid", fromuid);
				        sendDataParam.put("touid", touid);
				        sendDataParam.put("uid", String.valueOf(uid));
						String response = BBSService.getInstance().getMessageContent(sendDataParam);
						List messageList = BBSService.getInstance().getMessageContentList(response);	
						// Cleared before either message is posted, so the handler sees false and
						// dismisses the dialog.
						isGettingPmInfo = false;
						// The activity opens only for a non-null response with at least one
						// message; otherwise the network toast shows.
						if(response != null && messageList.size() > 0) {
							Intent it = new Intent(getActivity(), SendInfoMessageActivity.class);
							it.putExtra("fromuid", fromuid);
							it.putExtra("touid", touid);
							// The "uid" extra gets the same value as fromuid.
							it.putExtra("uid", fromuid);
							it.putExtra("bbsendMessageList", (Serializable) messageList);
							it.putExtra("username", username);
							startActivity(it);
							// The row view goes to the handler so its text colors and read flag
							// change on the main thread.
							mHandler.obtainMessage(PmHandler.HANDLE_SEND_PM, view).sendToTarget();
						}
						else {
							mHandler.sendEmptyMessage(PmHandler.HANDLE_GET_PM_ERROR);
						}
					}
				}.start();
			}
			
		});
		
		return view;
	}

	/**
	 * 获取短消息列表
	 */
	private void requestPm(final int page) {
		// Set before the thread starts, so a scroll during the request cannot start a second one.
		isRequesting = true;
		// Only the first page shows the modal dialog; later pages rely on the footer row in the
		// list.
		if (page < 2) {
			mProgressDialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				// A null result stands for a failed request and becomes HANDLE_CONNECT_ERROR.
				PmDto dto = BBSService.getInstance().queryPmList(uid, page);
				if (dto != null) {
					mHandler.obtainMessage(PmHandler.HANDLE_GET_DATA, dto).sendToTarget();
				}
				else {
					mHandler.sendEmptyMessage(PmHandler.HANDLE_CONNECT_ERROR);
				}
			}
		}.start();
	}
	
	private void initProgressDialog() {
		mProgressDialog = new Dialog(getActivity(), R.style.theme_dialog_alert);
		mProgressDialog.setContentView(R.layout.progress);
		mProgressDialog.setCancelable(false);
	}
	
	private void getData(PmDto dto) {
		// Page 1 always replaces the list, so a refresh after paging starts over instead of
		// appending.
		if (mPmDto == null || dto.getPage() == 1) {
			mPmDto = dto;
			mListAdapter = new PmAdapter();
			// Example: page 1 of 1 clears hasMore and hides the footer, and if that page has no
			// items the empty view replaces the list.
			if (dto.getPage() >= dto.getPages()) {
				hasMore = false;
				mFooterView.setVisibility(View.GONE);
				if (dto.getList().size() == 0) {
					viewNoItem.setVisibility(View.VISIBLE);
					lvPmList.setVisibility(View.GONE);
				}
			}
			else {
				// A refresh may follow paging that had reached the last page.
				hasMore = true;
				mFooterView.setVisibility(View.VISIBLE);
				// The footer is added only when more pages exist, and once.
				if (lvPmList.getFooterViewsCount() == 0) {
					lvPmList.addFooterView(llFooter);
				}
				lvPmList.setFooterDividersEnabled(false);
			}
			// Called after addFooterView, since older ListView versions accept a footer only
			// before the adapter is set.
			lvPmList.setAdapter(mListAdapter);
		}
		else {
			// Appending keeps earlier pages in place. Example: page 2 of 3 grows the list and
			// keeps hasMore, while page 3 of 3 then hides the footer.
			mPmDto.getList().addAll(dto.getList());
			mPmDto.setPage(dto.getPage());
			mListAdapter.notifyDataSetChanged();
			if (dto.getPage() >= dto.getPages()) {
				hasMore = false;
				mFooterView.setVisibility(View.GONE);
			}
		}
		// Taken from mPmDto, which holds the page just stored or appended.
		currentPage = mPmDto.getPage();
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
				requestPm(mPmDto == null ? currentPage : currentPage + 1);
			}
		}
	}
	
	/**
	 * Reads mPmDto on each call, so appended pages show after notifyDataSetChanged without a new
	 * adapter.
	 */
	class PmAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPmDto.getList().size();
		}

		@Override
		public Object getItem(int position) {
			return mPmDto.getList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.message_box_pm_list_item, null);
			}
			PmDto.Pm pm = mPmDto.getList().get(position);
			ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
			TextView tvUserName = (TextView) convertView.findViewById(R.id.textView_userName);
			TextView tvMessage = (TextView) convertView.findViewById(R.id.textView_message);
			TextView tvTime = (TextView) convertView.findViewById(R.id.textView_time);
			
			mImageDownlaoder.download(pm.getAvatar(), ivAvatar);
			// The name is the other party's; if neither uid matches, the row keeps the name text
			// it had before.
			if (pm.getMsgFromUid() == uid) {
				tvUserName.setText(pm.getMsgToUname());
			}
			else if (pm.getMsgToUid() == uid) {
				tvUserName.setText(pm.getMsgFromUname());
			}
			tvMessage.setText(pm.getMessage());
			tvTime.setText(PrettyDateFormat.format(pm.getDateLine(), "## HH:mm", "MM-dd HH:mm"));
			
			// Unread rows use different text colors from read ones; the handler switches a clicked
			// row to the read colors.
			if (pm.isNew()) {
				tvUserName.setTextColor(Color.rgb(103, 147, 218));
				tvMessage.setTextColor(Color.rgb(0, 0, 0));
			}
			else {
				tvUserName.setTextColor(Color.rgb(153, 153, 153));
				tvMessage.setTextColor(Color.rgb(153, 153, 153));
			}
			
			// The handler reads this tag to find the Pm behind a clicked row.
			convertView.setTag(pm);
			return convertView;
		}
		
	}
	
	/**
	 * Created in onCreate on the main thread, so its messages run on the main looper and may touch
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	class PmHandler extends Handler {
		/**
		 * Message codes posted by requestPm and the row-click thread.
		 */
		private static final int HANDLE_GET_DATA = 0;
		private static final int HANDLE_CONNECT_ERROR = 1;
		private static final int HANDLE_SEND_PM = 2;
		private static final int HANDLE_GET_PM_ERROR = 3;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The user may have left the screen while the request ran; there is nothing to show on.
			if (getActivity() == null) {
				// Cleared even here, or onScroll could never request again.
				isRequesting = false;
				return;
			}
			switch (msg.what) {
			case HANDLE_GET_DATA:
				getData((PmDto) msg.obj);
				break;
			case HANDLE_CONNECT_ERROR:
			// A failed page load and a failed conversation load show the same toast.
			case HANDLE_GET_PM_ERROR:
                Toast.makeText(getActivity(), "你的网络好像不太给力", Toast.LENGTH_SHORT).show();
				break;
			case HANDLE_SEND_PM:
				View view = (View) msg.obj;
				// The tag is the same Pm object held in the list, so clearing its flag also
				// changes how the adapter draws the row later.
				PmDto.Pm pm = (PmDto.Pm) view.getTag();
				if (pm.isNew()) {
					((TextView) view.findViewById(R.id.textView_userName)).setTextColor(Color.rgb(153, 153, 153));
					((TextView) view.findViewById(R.id.textView_message)).setTextColor(Color.rgb(153, 153, 153));
					// Only a row still marked new lowers the count, so opening it again leaves the
					// count alone.
					pm.setNew(false);
					// The push service replaces the counts as it hears them, so the current ones are
					// lowered and stored back for the other screens.
					newNotice = ((ZstjApp) getActivity().getApplication()).getNewNotice();
					// Example: an unread count of 3 becomes 2.
					newNotice.setNewPm(newNotice.getNewPm() - 1);
					((ZstjApp) getActivity().getApplication()).setNewNotice(newNotice);
				}
				
				break;
			}
			// Reached after every handled message, including click results.
			isRequesting = false;
			
			// If another conversation load is still running, the dialog stays up for it.
			if (!isGettingPmInfo) {
				mProgressDialog.dismiss();
			}
		}
	}




}
