/*
 * Shows the logged-in user's notices as a paged list. The first page is requested when the view is
 * built, and later pages when the list is scrolled to its last row. Each request runs
 * BBSService.queryNoticeList on a worker thread and posts the result to NoticeHandler. The handler
 * merges it through getData on the main thread, then clears isRequesting. mNoticeDto accumulates
 * every page and is what the adapter reads. isRequesting and hasMore together allow one request at
 * a time and stop after the last page.
 */
package com.velreto.view.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.hyhy.comet.message.notice.NoticeMessageDto;
import com.velreto.dto.NoticeDto;
import com.velreto.service.BBSService;
import com.velreto.service.DBService;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.forum.NoticeActivity;

public class NoticeFragment extends Fragment
		implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Blocks input during the first load; the handler dismisses it after every response.
	 */
	private Dialog mProgressDialog;
	private DBService mDBService;
	private ListView lvNoticeList;
	private NoticeAdapter mListAdapter;
	private NoticeDto mNoticeDto;
	private View viewNoItem;
	private String uid;

	/**
	 * hasMore turns false once the server's last page is merged. isRequesting is true from
	 * requestNotice until the handler has processed the reply.
	 */
	private boolean hasMore;
	private boolean isRequesting;

	private View mFooterView;
	/**
	 * Number of the last page merged, starting at 1.
	 */
	private int currentPage;

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDBService = DBService.getSharedDBService(getActivity());
		currentPage = 1;
		hasMore = true;
		isRequesting = false;
		// Built on the main thread, the Handler binds to its looper, so handleMessage can touch
		// views.
		mHandler = new NoticeHandler();
		initProgressDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_box_notice_fragment, null);
		// Footer row shown while later pages load. It is attached only when the first page reports
		// more pages.
		mFooterView = inflater.inflate(R.layout.bbs_requesting_more_item, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mFooterView.setLayoutParams(params);
		lvNoticeList = (ListView) view.findViewById(R.id.listView_noticeList);
		viewNoItem = view.findViewById(R.id.noItem);
		((TextView) viewNoItem.findViewById(R.id.textView_noItem)).setText("还没有通知哦");
		
		// mNoticeDto stays null until the first page arrives. A recreated view does not refetch
		// once data exists; it lists what was fetched, as the first page did.
		if (mNoticeDto == null) {
			mProgressDialog.show();
			// Read once before the first request. Later pages and onItemClick reuse it, and
			// onItemClick parses it as an int.
			uid = mDBService.getConfigItem("uid");
			requestNotice(currentPage);
		} else {
			NoticeDto dto = mNoticeDto;
			// Clearing the field sends getData down its first-load branch, which builds a fresh
			// adapter and footer for the new ListView.
			mNoticeDto = null;
			getData(dto);
		}
		lvNoticeList.setOnScrollListener(this);
		lvNoticeList.setOnItemClickListener(this);
		return view;
	}

	private void initProgressDialog() {
		mProgressDialog = new Dialog(getActivity(), R.style.theme_dialog_alert);
		mProgressDialog.setContentView(R.layout.progress);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * The first call adopts dto as the accumulator; later calls append to it. With 3 pages: page 1
	 * adds the footer, page 2 appends, and page 3 appends, sets hasMore false and hides the
	 * footer.
	 */
	private void getData(NoticeDto dto) {
		if (mNoticeDto == null) {
			mNoticeDto = dto;
			mListAdapter = new NoticeAdapter();
			// 如果数据只有一页,隐藏下拉布局
			if (dto.getPage() >= dto.getPages()) {
				hasMore = false;
				// 如果没有信息,显示无项目布局
				if (dto.getList().size() == 0) {
					viewNoItem.setVisibility(View.VISIBLE);
					lvNoticeList.setVisibility(View.GONE);
				}
			} else {
				// The footer is wrapped in a LinearLayout, and later only mFooterView itself is
				// hidden.
				LinearLayout layout = new LinearLayout(getActivity());
				layout.addView(mFooterView);
				lvNoticeList.addFooterView(layout);
				lvNoticeList.setFooterDividersEnabled(false);
			}
			lvNoticeList.setAdapter(mListAdapter);
		} else {
			// Rows are appended to the list the adapter reads, so notifyDataSetChanged is enough
			// to show them.
			mNoticeDto.getList().addAll(dto.getList());
			mNoticeDto.setPage(dto.getPage());
			mListAdapter.notifyDataSetChanged();
			if (dto.getPage() == dto.getPages()) {
				hasMore = false;
				mFooterView.setVisibility(View.GONE);
			}
		}
		// Follows the page number the server returned, which onScroll adds 1 to.
		currentPage = dto.getPage();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// getCount includes the footer row. With 20 notices plus the footer, count is 21, so
		// loading starts when position 20, the footer, becomes visible.
		if (hasMore && !isRequesting
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			// Until the first page has come, the empty list asks for it again.
			requestNotice(mNoticeDto == null ? currentPage : currentPage + 1);
		}
	}

	/**
	 * isRequesting is set before the thread starts, so onScroll cannot fire a second request
	 * meanwhile. A null result is reported as a connection error.
	 */
	private void requestNotice(final int page) {
		isRequesting = true;
		new Thread() {
			public void run() {
				NoticeDto dto = BBSService.getInstance().queryNoticeList(uid, page);
				System.out.println("get dto: " + dto);
				if (dto != null) {
					mHandler.obtainMessage(NoticeHandler.HANDLE_GET_DATA, dto).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(NoticeHandler.HANDLE_CONNECT_ERROR);
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the footer row has no notice behind it
		if (position >= mNoticeDto.getList().size()) {
			return;
		}
		// There is no header row, so position is the list index.
		NoticeDto.Notice notice = mNoticeDto.getList().get(position);
		// NoticeActivity shows a NoticeMessageBNS, so the notice is handed over as one.
		NoticeActivity.startActivity(getActivity(), new NoticeMessageBNS(new NoticeMessageDto(-1,
				Integer.parseInt(uid), notice.getAuthor(), notice.getTitle(),
				notice.getDateLine(), true)));
		// The notice is marked read and the tapped row greyed at once, with the same colours
		// getView uses for read rows, so recycled rows stay consistent.
		notice.setNew(false);
		TextView tvAuthor = (TextView) view.findViewById(R.id.textView_author);
		tvAuthor.setTextColor(Color.rgb(0x99, 0x99, 0x99));
		TextView tvDesc = (TextView) view.findViewById(R.id.textView_desc);
		tvDesc.setTextColor(Color.rgb(0x99, 0x99, 0x99));
	}

	/**
	 * Reads mNoticeDto's list directly. It is only set as the adapter once getData has stored
	 * mNoticeDto.
	 */
	class NoticeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNoticeDto.getList().size();
		}

		@Override
		public Object getItem(int position) {
			return mNoticeDto.getList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.message_box_notice_list_item, null);
			}
			TextView tvAuthor = (TextView) convertView.findViewById(R.id.textView_author);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.textView_desc);
			TextView tvTime = (TextView) convertView.findViewById(R.id.textView_time);
			NoticeDto.Notice notice = mNoticeDto.getList().get(position);
			tvAuthor.setText(notice.getAuthor());
			tvDesc.setText(Html.fromHtml(notice.getTitle()));
			tvTime.setText(PrettyDateFormat.format(notice.getDateLine(), "## HH:mm", "MM-dd HH:mm"));

			// Rows are recycled, so both branches must set both colours: blue author for new
			// notices, grey for read ones.
			if (notice.isNew()) {
				tvAuthor.setTextColor(Color.rgb(0x67, 0x93, 0xda));
				tvDesc.setTextColor(Color.rgb(0x66, 0x66, 0x66));
			} else {
				tvAuthor.setTextColor(Color.rgb(0x99, 0x99, 0x99));
				tvDesc.setTextColor(Color.rgb(0x99, 0x99, 0x99));
			}
			
			return convertView;
		}
	}

	@SuppressLint("HandlerLeak")
	class NoticeHandler extends Handler {

		/**
		 * Message codes: a NoticeDto arrived, or the request returned null.
		 */
		private static final int HANDLE_GET_DATA = 0;
		private static final int HANDLE_CONNECT_ERROR = 1;
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The user may have left the screen while the request ran; there is nothing to show on.
			if (getActivity() == null) {
				isRequesting = false;
				return;
			}
			switch (msg.what) {
				case HANDLE_GET_DATA:
					getData((NoticeDto) msg.obj);
					break;
				case HANDLE_CONNECT_ERROR:
					// hasMore is left unchanged, so scrolling to the bottom again retries the same
					// page.
					Toast.makeText(getActivity(), "你的网络好像不太给力", Toast.LENGTH_SHORT).show();
					break;
			}
			// Cleared after either outcome so a later scroll can request again.
			isRequesting = false;
			mProgressDialog.dismiss();
		}
	}

}
