/*
 * Shows a user's forum threads and replies in two tabs, for the user named by the "uid" intent
 * extra. Two radio buttons drive onCheckedChanged, which adds each tab's fragment on first use and
 * then shows or hides it in the tab container. Each fragment loads page 1 from BBSService on a
 * worker thread into a static list, then posts to the shared static handler, which runs onDataInit
 * on the main thread. Scrolling to the footer fetches the next page; the handler appends the rows
 * and advances the page. Tapping a row fetches that thread's content and opens BBSContentActivity.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.UserCommentDto;
import com.velreto.dto.UserThreadDto;
import com.velreto.service.BBSService;
import com.velreto.view.R;
import com.velreto.view.base.NightModeFragmentActivity;
import com.velreto.view.fragment.UserFavoriteFragment.FavoriteCallBack;
import com.velreto.widget.ProgressIndicator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserForumInfoActivity extends NightModeFragmentActivity implements OnCheckedChangeListener,
		FavoriteCallBack {

	/**
	 * Static lists are filled by the worker threads and read by the adapters on the main thread.
	 * The initial load replaces a list, and load-more hands its rows to the handler, which appends
	 * them on the main thread.
	 */
	public static List<UserCommentDto> forumCommentList;
	public static List<UserThreadDto> forumThredList;
	/**
	 * Static so the static fragment classes and their worker threads can reach it. It is replaced
	 * in each onCreate, and since it is built there with no looper argument, it is bound to the
	 * main thread.
	 */
	private static Handler mHandler;

	private FragmentManager mFragmentManager;
	private UserThreadFragment mFragmentThread;
	private UserCommentFragment mFragmentComment;
	private RadioButton rbPost;
	private RadioButton rbReplie;
	/**
	 * Message codes handled by UserForumInfoHandler. Only the two UPDATE codes carry a list in
	 * msg.obj; the others are sent as empty messages.
	 */
	private static final int HANDLE_UPDATE_THREAD = 0;
	private static final int HANDLE_UPDATE_COMMENT = 1;
	private static final int HANDLE_INIT_DATA_THREAD = 2;
	private static final int HANDLE_HIDE_THREAD_FOOTER = 3;
	private static final int HANDLE_HIDE_COMMENT_FOOTER = 4;
	private static final int HANDLE_INIT_DATA_COMMENT = 5;

	private Intent mIntent;
	/**
	 * Static so the fragments' background threads can read it when building the "uid" request
	 * parameter; it is set from the intent extra in onCreate.
	 */
	private static String uid;
	private static BaseAdapter mThreadAdapter;
	private static BaseAdapter mCommentAdapter;
	/**
	 * Set true by a load-more scroll before its thread starts, and cleared at the end of every
	 * handleMessage. The tabs share it, so while one tab's load-more is pending, neither tab
	 * starts another.
	 */
	private static boolean requesting;
	/**
	 * 0 opens the thread tab and 1 the reply tab. Any other value checks neither button, so no
	 * fragment is created until the user taps one.
	 */
	private int whichToCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so it applies to the views
		// inflated below.
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_forum_activity);

		mFragmentManager = getSupportFragmentManager();
		mIntent = getIntent();
		uid = mIntent.getStringExtra("uid");
		// The flag is static and outlives earlier instances of this screen, so it is reset here to
		// let load-more start on a fresh screen.
		requesting = false;
		whichToCheck = mIntent.getIntExtra("whichToCheck", 0);
		// Messages from both fragments' threads go to the newest handler, which reads this
		// instance's fragment fields.
		mHandler = new UserForumInfoHandler();
		findView();
		// Checking a button fires onCheckedChanged, which creates and shows the matching tab. With
		// whichToCheck at 0 (the default), the thread tab opens first.
		switch(whichToCheck){

			case 0 :
				rbPost.setChecked(true) ;
				break ;

			case 1 :
				rbReplie.setChecked(true) ;
				break ;

			default :
				break ;

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
		} catch (Exception e) {

		}
	}

	private void findView() {

		rbPost = (RadioButton) findViewById(R.id.radioButton_thread);
		rbReplie = (RadioButton) findViewById(R.id.radioButton_comment);
		rbPost.setOnCheckedChangeListener(this) ;
		rbReplie.setOnCheckedChangeListener(this) ;
		findViewById(android.R.id.tabcontent).dispatchWindowFocusChanged(false);
	}

	/**
	 * Fragments fetch this in onAttach so they show and dismiss the same indicator the activity
	 * uses.
	 */
	public ProgressIndicator getProgressDialog(){
		return mProgressDialog;
	}

	/**
	 * Each call handles one button: a checked button shows its fragment and an unchecked one hides
	 * it. When the selection moves from one button to the other, the two calls hide the old tab
	 * and show the new one.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment currentFragment = null;

		switch (buttonView.getId()) {

		case R.id.radioButton_thread:

			// The fragment is created and added only on its first check. Later checks reuse it, so
			// its loaded list and page number survive tab switches.
			if (mFragmentThread == null) {
				mFragmentThread = new UserThreadFragment();
				ft.add(android.R.id.tabcontent, mFragmentThread);
			}
			currentFragment = mFragmentThread;
			break;

		case R.id.radioButton_comment:

			if (mFragmentComment == null) {
				mFragmentComment = new UserCommentFragment();
				ft.add(android.R.id.tabcontent, mFragmentComment);
			}
			currentFragment = mFragmentComment;
			break;
		}

		if (currentFragment != null) {

			if (isChecked) {
				// commitAllowingStateLoss keeps the commit from throwing if the activity state is
				// already saved; in that case the show or hide may be lost on restore.
				ft.show(currentFragment).commitAllowingStateLoss();
			} else {
				ft.hide(currentFragment).commitAllowingStateLoss();
			}
		}
	}


	/**
	 * Posts to the UI thread so worker threads can call it. It dismisses the progress indicator
	 * first, so a failed load does not leave the indicator up behind the toast.
	 */
	private void showMsg(final String txt) {

		runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(UserForumInfoActivity.this, txt, Toast.LENGTH_SHORT).show();
					}
				});
	}

	public void showToast(String msg){
		showMsg(msg);
	}

	/**
	 * Both guards make repeat calls harmless and skip the work when no indicator exists.
	 */
	public void showProgress(){
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgress(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Inflating with no parent attaches nothing and ignores the root's XML layout params.
	 */
	public View inflateView(int id){
		return getLayoutInflater().inflate(id, null);
	}

	/**
	 * Lists the user's own threads. page holds the last page loaded: it is 1 after onCreate, read
	 * as page + 1 by load-more, and advanced by the handler only after rows arrive.
	 */
	public static class UserThreadFragment extends Fragment {

		private ListView allStatus;
		private View viewNoItem ;
		private ProgressIndicator mProgressDialog;
		private View mFooter;
		private int page;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// onCreate runs before onCreateView, so this adapter exists by the time onDataInit
			// sets it on the list. It is stored statically so the handler can notify it.
			mThreadAdapter = ((UserForumInfoActivity) getActivity()).new UserThreadAdapter();
			page = 1;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// onAttach runs before onCreateView, so the indicator is in hand when onCreateView
			// shows it.
			this.mProgressDialog = ((UserForumInfoActivity)activity).getProgressDialog();
		}

		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The footer is built here with centered, full-width params, but onDataInit attaches
			// it only after the first page arrives.
			mFooter = inflater.inflate(R.layout.bbs_requesting_more_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mFooter.setLayoutParams(params);

			View view = inflater.inflate(R.layout.user_info_forum_thread_fragment, null);
			view.dispatchWindowFocusChanged(false);
			allStatus = (ListView) view.findViewById(R.id.listView_forumList);
			viewNoItem = view.findViewById(R.id.noItem);
			((TextView)viewNoItem.findViewById(R.id.textView_noItem)).setText("您还没有发表过帖子\n多发帖子和大家互动起来吧");
			allStatus.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// The footer is added as non-selectable, so taps reach this listener
							// only for data rows, and position indexes the list directly.
							final UserThreadDto dto = forumThredList.get(position);
							mProgressDialog.show();
							// doInBackground fetches the thread content and starts the next screen
							// from the worker thread; onPostExecute runs on the main thread to
							// dismiss the indicator and report failure.
							new AsyncTask<Void, Void, Boolean>() {

								@Override
								protected Boolean doInBackground(Void... params) {

									boolean result = false;
									Map<String, String> param = new HashMap<String, String>();
									param.put("tid", String.valueOf(dto.getTid()));
									List list =  BBSService.getInstance().getDataContent(param);
									// Opens the thread only when content came back and the user is
									// still on the screen, passing the whole list as a Serializable
									// extra. An empty result leads to the network toast in
									// onPostExecute, if the user is still there.
									if (list.size() > 0 && getActivity() != null) {

										result = true;
										Intent it = new Intent(getActivity(), BBSContentActivity.class);
										it.putExtra("fid", String.valueOf(dto.getFid()));
										it.putExtra("tid", String.valueOf(dto.getTid()));
										it.putExtra("dataList", (Serializable) list);
										it.putExtra("publicName", dto.getForumname());
										startActivity(it);
									}
									return result;
								}

								@Override
								protected void onPostExecute(Boolean result) {

									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
									if (!result && getActivity() != null) {
										Toast.makeText(getActivity(), "你的网络不太给力", Toast.LENGTH_SHORT).show();
									}
								}
							}.execute((Void[]) null);
						}
					});
			allStatus.setOnScrollListener(new OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {

							// A visible footer means more pages may exist. getCount includes the
							// footer, so the last visible position equal to count - 1 means the
							// footer is on screen. Example: 10 rows plus the footer gives a count
							// of 11; when position 10 is visible and the scroll state changes,
							// page 2 is requested.
							if (mFooter.getVisibility() == View.VISIBLE && view.getLastVisiblePosition() == (view.getCount() - 1)
									&& !requesting) {

								requesting = true;
								new Thread() {

									public void run() {

										super.run();
										Map<String, String> param = new HashMap<String, String>();
										param.put("uid", uid);
										// Asks for page + 1 without changing page; only the
										// handler increments it after appending. A failed or empty
										// fetch therefore leaves page as it was.
										param.put("page", String.valueOf(page + 1));
										List<UserThreadDto> tempList = BBSService.getInstance().getUserThread(param);
										if (tempList.contains("error")) {
											UserForumInfoActivity activity = (UserForumInfoActivity) getActivity();
											if (activity != null) {
												activity.showMsg("无法获取数据");
											}
											// Hiding the footer also turns off load-more for this
											// tab, because the scroll check needs a visible
											// footer.
											mHandler.sendEmptyMessage(HANDLE_HIDE_THREAD_FOOTER);
										}
										else if (tempList.size() > 0) {
											mHandler.obtainMessage(HANDLE_UPDATE_THREAD, tempList).sendToTarget();
										}
										else {
											// An empty page means there is nothing more, so the
											// footer is hidden and scrolling stops requesting.
											mHandler.sendEmptyMessage(HANDLE_HIDE_THREAD_FOOTER);
										}
									}
								}.start();
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						}
					});

			// On an error result this load only shows a toast, which also dismisses the indicator.
			// It sends no message, so the list never gets an adapter.
			mProgressDialog.show();
			new Thread() {

				public void run() {

					Map<String, String> param = new HashMap<String, String>();
					param.put("uid", uid);
					param.put("page", String.valueOf(page));
					List<UserThreadDto> tempList = BBSService.getInstance().getUserThread(param);
					if (tempList.contains("error")) {
						UserForumInfoActivity activity = (UserForumInfoActivity) getActivity();
						if (activity != null) {
							activity.showMsg("网络不太给力哦");
						}
					}
					else {
						// The list is assigned before the message is sent, so onDataInit, run by
						// the handler, reads the new page.
						forumThredList = tempList;
						mHandler.sendEmptyMessage(HANDLE_INIT_DATA_THREAD);
					}
				}
			}.start();
			return view;
		}

		private void onDataInit() {

			System.out.println("on data init");
			// The page may come back after the user left the screen.
			if (getActivity() == null) {
				return;
			}
			// The count check adds the footer only once, even if onDataInit runs again on the same
			// ListView. It is added before setAdapter below, which older ListView versions
			// require.
			if(allStatus.getFooterViewsCount() == 0){
				LinearLayout layout = new LinearLayout(getActivity());
				layout.addView(mFooter);
				allStatus.addFooterView(layout, null, false);
				allStatus.setFooterDividersEnabled(false);
			}
			// Fewer than 10 rows hides the footer, so load-more never fires; for example, 7 rows
			// leaves only those 7. With 0 rows, the no-items view replaces the list.
			if(forumThredList.size() < 10){
				mFooter.setVisibility(View.GONE);
				if(forumThredList.size() == 0){
					viewNoItem.setVisibility(View.VISIBLE);
					allStatus.setVisibility(View.GONE);
				}
			}
			allStatus.setAdapter(mThreadAdapter);
			// Dismisses the indicator shown in onCreateView.
			mProgressDialog.dismiss();
		}
	}

	/**
	 * A non-static inner class, so it can reach this activity's fragment fields. All list and
	 * footer changes that start on worker threads are applied here on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	class UserForumInfoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case HANDLE_UPDATE_THREAD:
				// Appends the load-more rows and notifies the adapter, then advances page. For
				// example, after page 2 arrives, page goes from 1 to 2 and the next load-more asks
				// for page 3.
				forumThredList.addAll((List<UserThreadDto>) msg.obj);
				mThreadAdapter.notifyDataSetChanged();
				mFragmentThread.page++;
				break;

			case HANDLE_INIT_DATA_THREAD:
				mFragmentThread.onDataInit();
				break;

			case HANDLE_HIDE_THREAD_FOOTER:
				mFragmentThread.mFooter.setVisibility(View.GONE);
				break;

			case HANDLE_UPDATE_COMMENT:
				forumCommentList.addAll((List<UserCommentDto>) msg.obj);
				mCommentAdapter.notifyDataSetChanged();
				mFragmentComment.page++;
				break;

			case HANDLE_HIDE_COMMENT_FOOTER:
				mFragmentComment.mFooter.setVisibility(View.GONE);
				break;

			case HANDLE_INIT_DATA_COMMENT:
				mFragmentComment.onDataInit();
				break;

			default :
				break ;
			}
			// Runs after every message, including the init and hide-footer ones, so a new
			// load-more can start once any response has been handled.
			requesting = false;
		}
	}

	/**
	 * Lists the user's replies. It works like UserThreadFragment but uses the comment list,
	 * adapter, service call and message codes.
	 */
	public static class UserCommentFragment extends Fragment {

		private ListView allStatus;
		private View viewNoItem ;
		private ProgressIndicator mProgressDialog ;
		private View mFooter;
		private int page;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.mProgressDialog = ((UserForumInfoActivity)activity).getProgressDialog();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// getActivity is already set because onAttach ran first; the adapter is created before
			// super.onCreate is called.
			mCommentAdapter = ((UserForumInfoActivity) getActivity()).new UserCommentAdapter();
			page = 1;
			super.onCreate(savedInstanceState);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.user_info_forum_comment_fragment, null);
			view.dispatchWindowFocusChanged(false);
			mFooter = inflater.inflate(R.layout.bbs_requesting_more_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mFooter.setLayoutParams(params);
			allStatus = (ListView) view.findViewById(R.id.listView_forumList);
			viewNoItem = view.findViewById(R.id.noItem);
			((TextView)viewNoItem.findViewById(R.id.textView_noItem)).setText("您还没有回过帖子\n赶紧去论坛和大家互动起来吧");
			allStatus.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					final UserCommentDto dto = forumCommentList.get(position);
					mProgressDialog.show();
					new AsyncTask<Void, Void, Boolean>(){

						@Override
						protected Boolean doInBackground(Void... params) {

							boolean result = false;
							Map<String,String> param = new HashMap<String,String>();
							param.put("tid", String.valueOf(dto.getTid()));
							List list = BBSService.getInstance().getDataContent(param);
							if(list.size() > 0 && getActivity() != null){
								result = true;
								Intent it = new Intent(getActivity(),BBSContentActivity.class);
								it.putExtra("fid", String.valueOf(dto.getFid()));
								it.putExtra("tid", String.valueOf(dto.getTid()));
								it.putExtra("dataList", (Serializable) list);
								it.putExtra("publicName", dto.getForumname());
								startActivity(it);
							}
							return result;
						}

						@Override
						protected void onPostExecute(Boolean result) {

							if(mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
							}
							if(!result && getActivity() != null){
								Toast.makeText(getActivity(), "你的网络不太给力", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute((Void[])null);
				}
			});
			allStatus.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// Uses the same footer-on-screen test as the thread tab. The shared requesting
					// flag means a pending load-more in either tab blocks this one.
					if (mFooter.getVisibility() == View.VISIBLE && view.getLastVisiblePosition() == (view.getCount() - 1)
							&& !requesting) {

						requesting = true;
						new Thread() {

							public void run() {

								super.run();
								Map<String, String> param = new HashMap<String, String>();
								param.put("uid", uid);
								// Like the thread tab, page is advanced only by the handler after
								// the rows are appended.
								param.put("page", String.valueOf(page + 1));
								List<UserCommentDto> tempList = BBSService.getInstance().getUserCommentList(param);
								if (tempList.contains("error")) {
									UserForumInfoActivity activity = (UserForumInfoActivity) getActivity();
									if (activity != null) {
										activity.showMsg("无法获取数据");
									}
									mHandler.sendEmptyMessage(HANDLE_HIDE_COMMENT_FOOTER);
								}
								else if (tempList.size() > 0) {
									mHandler.obtainMessage(HANDLE_UPDATE_COMMENT, tempList).sendToTarget();
								}
								else {
									mHandler.sendEmptyMessage(HANDLE_HIDE_COMMENT_FOOTER);
								}
							}
						}.start();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			mProgressDialog.show();
			new Thread() {

				public void run() {

					Map<String, String> param = new HashMap<String, String>();
					param.put("uid", uid);
					param.put("page", String.valueOf(page));
					List<UserCommentDto> tempList = BBSService.getInstance().getUserCommentList(param);
					// An error result only shows a toast; the list is not replaced and no adapter
					// is set.
					if (tempList.contains("error")) {
						UserForumInfoActivity activity = (UserForumInfoActivity) getActivity();
						if (activity != null) {
							activity.showMsg("网络不太给力哦");
						}
					}
					else {
						forumCommentList = tempList;
						mHandler.sendEmptyMessage(HANDLE_INIT_DATA_COMMENT);
					}
				}
			}.start();
			return view;
		}

		private void onDataInit() {

			System.out.println("on data init");
			// The page may come back after the user left the screen.
			if (getActivity() == null) {
				return;
			}
			if(allStatus.getFooterViewsCount() == 0){
				LinearLayout layout = new LinearLayout(getActivity());
				layout.addView(mFooter);
				allStatus.addFooterView(layout, null, false);
				allStatus.setFooterDividersEnabled(false);
			}
			// Fewer than 10 replies hides the footer; with none, the no-items view takes the
			// list's place.
			if(forumCommentList.size() < 10){
				mFooter.setVisibility(View.GONE);
				if(forumCommentList.size() == 0){
					viewNoItem.setVisibility(View.VISIBLE);
					allStatus.setVisibility(View.GONE);
				}
			}
			allStatus.setAdapter(mCommentAdapter);
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Reads the static forumThredList directly with no null check, so it is attached only in
	 * onDataInit, after the first page has been assigned.
	 */
	public class UserThreadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return forumThredList.size();
		}

		@Override
		public Object getItem(int position) {
			return forumThredList.get(position);
		}

		@Override
		public long getItemId(int index) {
			// Parses the row's tid as a long; a tid that is not a decimal number makes
			// Long.parseLong throw NumberFormatException.
			return Long.parseLong(forumThredList.get(index).getTid());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in its tag, so views are looked up only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.user_thread_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvItemTitle = (TextView) convertView.findViewById(R.id.textView_subject);
				viewHolder.tvItemTime = (TextView) convertView.findViewById(R.id.textView_time);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			UserThreadDto userThreadDto = forumThredList.get(position);
			viewHolder.tvItemTitle.setText(userThreadDto.getSubject());
			viewHolder.tvItemTime.setText(userThreadDto.getLastpostTime());
			return convertView;
		}

		/*
		 * 添加更多的数据到ListView中去
		 * @param moreStatus ： 返回的更多的数据
		 */
		public void addMoreData(List<UserThreadDto> moreStatus) {
			if (moreStatus != null) {
				forumThredList.addAll(moreStatus);
			}
			notifyDataSetChanged();
		}

		protected class ViewHolder {

			public TextView tvItemTitle;
			public TextView tvItemTime;

		}
	}

	public class UserCommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Null checks let the adapter report 0 rows before the first page is assigned.
			return (forumCommentList != null ? forumCommentList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return (forumCommentList != null ? forumCommentList.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			// Every row gets id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.user_comment_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvItemContent = (TextView) convertView.findViewById(R.id.textView_message);
				viewHolder.tvItemTitle = (TextView) convertView.findViewById(R.id.textView_subject);
				viewHolder.tvItemdateTime = (TextView) convertView.findViewById(R.id.textView_time);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UserCommentDto dto = forumCommentList.get(position);
			viewHolder.tvItemTitle.setText(dto.getSubject());
			viewHolder.tvItemdateTime.setText(dto.getDateline());
			// The reply text is shown after a fixed label, so each row reads as the user's own
			// reply.
			viewHolder.tvItemContent.setText("您回复了：" + dto.getMessage());
			return convertView;
		}

		public class ViewHolder {

			public TextView tvItemTitle;
			public TextView tvItemContent;
			public TextView tvItemdateTime;
		}
	}

}
