/*
 * Shows a private-message conversation as a column of chat bubbles, lets the user send a reply,
 * and loads older pages when the view is pulled to the top. onCreate reads the participants and
 * the first page of messages from the Intent, then loadMessageData inflates one bubble per message
 * into llContent. sendLoadMoreMessageRequest fetches the next page on a background task, and
 * addMessageListData puts it above the existing bubbles. sendInfoContent posts a reply and
 * addMessageData appends it at the bottom. Each new bubble's measured height is added to
 * totalHeight or addtoalHeight through handler messages, and the scroll handlers then scroll by
 * those sums.
 */
package com.velreto.view.forum;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSSendMessageContent;
import com.velreto.imageviewloader.ImageDownloader;
import com.velreto.service.BBSService;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.VoiceUtil;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.view.fragment.PmFragment;
import com.velreto.widget.PullScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendInfoMessageActivity extends NightModeActivity {
	private String fromuid;
	private String touid;
	private String uid;
	private String userName;
	private LinearLayout llContent;
	/**
	 * Replaced in onCreate by the Intent extra, which must be present because loadMessageData
	 * calls size() on it; its order becomes the top-to-bottom order of the bubbles.
	 */
	private List<BBSSendMessageContent> bbssendMessageList = new ArrayList<BBSSendMessageContent>();
	/**
	 * Written by the background thread in doInBackground and read in onPostExecute.
	 */
	private List<BBSSendMessageContent> adddataList = new ArrayList<BBSSendMessageContent>();
	private Dialog mProgressDialog;
	private EditText editText_postcontent;
	private ImageDownloader imageDownloader;
	private boolean isSucess = false;
	private PullScrollView scroll;
	private String imageurl;
	/**
	 * Together with pages, set from the server's values on each loaded list; onTop loads more only
	 * while page < pages.
	 */
	private int page = 0;// 默认页数
	private int pages = 0;// 数据总页数
	private boolean isRequesting = false;// 正在请求更多数据
	/**
	 * Sum of the heights of the bubbles from loadMessageData and addMessageData; it is never
	 * reset, so scroolToBottom scrolls by the whole column height.
	 */
	private int totalHeight = 0;
	/**
	 * Height of the bubbles prepended by the last older-page load; scroolToLocation consumes it
	 * and resets it to 0.
	 */
	private int addtoalHeight = 0;
	private int lastTime = 0;
	/**
	 * Time label of the previous bubble, so that equal consecutive labels are shown only once.
	 */
	private String dateTime = "";// 存储上一次读取的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbs_sendinfomessage);
		super.onCreate(savedInstanceState);
		fromuid = getIntent().getStringExtra("fromuid");
		touid = getIntent().getStringExtra("touid");
		uid = getIntent().getStringExtra("uid");
		userName = getIntent().getStringExtra("username");
		bbssendMessageList = (List<BBSSendMessageContent>) getIntent()
				.getSerializableExtra("bbsendMessageList");
		imageDownloader = ImageDownloader
				.getInstance(SendInfoMessageActivity.this);
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		if (userName != null) {
			titleView.setText(userName);
		}
		editText_postcontent = (EditText) findViewById(R.id.editText_postcontent);
		scroll = (PullScrollView) findViewById(R.id.scroll_content);
		llContent = (LinearLayout) findViewById(R.id.linearLayout_pull);
		scroll.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Own avatar URL, used for bubbles of replies sent from this screen; loadMessageData falls
		// back to an avatar from one of the user's own messages if this is empty.
		imageurl = mDBService.getConfigItem("avatar");
		init();
		// initPopupWindow must run in onCreate because onBackPressed and sendInfoContent only act
		// on a non-null dialog.
		initPopupWindow();
		loadMessageData();
	}

	public void init() {
		scroll.setOnScrollListener(new PullScrollView.OnScrollListener() {

			@Override
			public void onTop() {
				// 滚动到顶时加载更早的私信
				if (!isRequesting && page < pages) {
					// isRequesting stops a second fetch while one is in flight; for example, at
					// page 1 of 3 this loads page 2.
					sendLoadMoreMessageRequest();
				}
			}

			@Override
			public void onScroll() {
				// 滚动时触发

			}

			@Override
			public void onBottom() {
				// 滚动到底时触发

			}

		});
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the progress dialog is showing.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			super.onBackPressed();
		}
	}

	public void onclickBack(View target) {
		// Calls the superclass directly, skipping the dialog check in onBackPressed.
		super.onBackPressed();
	}

	public void sendLoadMoreMessageRequest() {
		// Set on the UI thread before the task starts, so onTop cannot start a second request;
		// onPostExecute clears it.
		isRequesting = true;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This guess is overwritten in addMessageListData by the page value the server
				// returns.
				page = page + 1;
				Map<String, String> sendDataParam = new HashMap<String, String>();
				sendDataParam.put("uid", uid);
				sendDataParam.put("touid", touid);
				sendDataParam.put("fromuid", fromuid);
				sendDataParam.put("page", String.valueOf(page));

				String data = BBSService.getInstance().getMessageContent(
						sendDataParam);
				adddataList = BBSService.getInstance().getMessageContentList(
						data);
				return null;
			}

			protected void onPostExecute(Void result) {
				addMessageListData(adddataList);
				isRequesting = false;
			}
		}.execute((Void) null);
	}

	public void loadMessageData() {
		for (int i = 0; i < bbssendMessageList.size(); i++) {
			View statusView;
			BBSSendMessageContent content = bbssendMessageList.get(i);
			// Messages sent by uid use the "self" layout and all others use the other-side layout;
			// getMsgfromuid must not be null.
			if (content.getMsgfromuid().equals(uid)) {
				statusView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.bbs_userinfo_sendmessage_self, null);
				if (imageurl == null || imageurl.equals("")) {
					imageurl = content.getRealavatar();
				}
			} else {
				statusView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.bbs_userinfo_sendmessage_otherside,
								null);
			}
			if (i == 0) {
				// Page counters come from the first message only; Integer.parseInt throws if the
				// value is not numeric.
				page = Integer.parseInt(content.getPage());
				pages = Integer.parseInt(content.getPages());
			}
			TextView textContent = (TextView) statusView
					.findViewById(R.id.textcontent);
			ImageView imageView_avatar = (ImageView) statusView
					.findViewById(R.id.imageView_avatar);
			TextView textTime = (TextView) statusView.findViewById(R.id.time);
			// Appending "000" turns the seconds value into milliseconds as a string, e.g. 5
			// becomes 5000.
			String text = PrettyDateFormat.format2Date(Long.parseLong(content
					.getDateline() + "000"));
			textTime.setText(text);
			if (content.getDateline() != null && !text.equals(dateTime)) {
				textTime.setVisibility(View.VISIBLE);
			} else {
				textTime.setVisibility(View.GONE);
			}
			dateTime = new String(text);
			textContent.setText(content.getMessage());
			imageDownloader.download(content.getRealavatar(), imageView_avatar);
			// Inserting at index i keeps the list order from top to bottom.
			llContent.addView(statusView, i);
			Message msg = new Message();
			msg.obj = statusView;
			// The height is measured later, when the handler processes this message.
			firstCalculateHight.sendMessage(msg);
		}

		// sendEmptyMessageAtTime takes an absolute uptimeMillis value, so 2000 has already passed
		// and the message goes ahead of the height messages; the scroll itself runs in the
		// Runnable that scroolToBottom posts, after those messages are handled.
		scroolToBottom.sendEmptyMessageAtTime(0, 2000);

	}

	public void addMessageData(BBSSendMessageContent content) {
		View statusView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.bbs_userinfo_sendmessage_self, null);
		TextView textTime = (TextView) statusView.findViewById(R.id.time);
		TextView textContent = (TextView) statusView
				.findViewById(R.id.textcontent);
		ImageView imageView_avatar = (ImageView) statusView
				.findViewById(R.id.imageView_avatar);
		textTime.setVisibility(View.VISIBLE);
		// A freshly sent message has no dateline, so it gets a fixed "just now" label instead of a
		// formatted time.
		textTime.setText("刚刚");
		textContent.setText(content.getMessage());
		imageDownloader.download(content.getRealavatar(), imageView_avatar);
		llContent.addView(statusView, llContent.getChildCount());
		Message msg = new Message();
		msg.obj = statusView;
		firstCalculateHight.sendMessage(msg);
		scroolToBottom.sendEmptyMessageAtTime(0, 2000);
	}

	public void addMessageListData(List<BBSSendMessageContent> list) {
		View statusView;
		BBSSendMessageContent content;
		// Walking backwards and inserting each bubble at index 0 keeps the page's order, e.g.
		// [a,b,c] is inserted as c, then b, then a, so a,b,c end up above the older content.
		for (int i = list.size() - 1; i >= 0; i--) {
			content = list.get(i);
			if (content.getMsgfromuid().equals(uid)) {
				statusView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.bbs_userinfo_sendmessage_self, null);
			} else {
				statusView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.bbs_userinfo_sendmessage_otherside,
								null);
			}
			// The last element is the first one processed, so it supplies page and pages.
			if (i == (list.size() - 1)) {
				page = Integer.parseInt(content.getPage());
				pages = Integer.parseInt(content.getPages());
			}
			TextView textTime = (TextView) statusView.findViewById(R.id.time);
			String text = PrettyDateFormat.format2Date(Long.parseLong(content
					.getDateline() + "000"));
			dateTime = new String(text);
			// Hidden for now; the pass below recomputes visibility across every child.
			textTime.setVisibility(View.GONE);
			textTime.setText(text);
			TextView textContent = (TextView) statusView
					.findViewById(R.id.textcontent);
			ImageView imageView_avatar = (ImageView) statusView
					.findViewById(R.id.imageView_avatar);
			textContent.setText(content.getMessage());
			imageDownloader.download(content.getRealavatar(), imageView_avatar);
			llContent.addView(statusView, 0);
		}

		int listSize = list.size();
		View view;// 获取添加的对话框，方便计算大小
		String tempTime;// 获取对话框时间
		// Reset so that the topmost bubble shows its time.
		dateTime = "";
		for (int i = 0; i < llContent.getChildCount(); i++) {
			view = llContent.getChildAt(i);
			TextView textView = (TextView) view.findViewById(R.id.time);
			tempTime = textView.getText().toString();
			if (!tempTime.equals(dateTime)) {
				textView.setVisibility(View.VISIBLE);
				dateTime = new String(tempTime);
			} else {
				textView.setVisibility(View.GONE);
			}
			// The first listSize children are the bubbles just prepended; only their heights count
			// toward the scroll offset.
			if (i < listSize) {
				Message msg = new Message();
				msg.obj = view;
				addCalculateHight.sendMessageAtTime(msg, 1000);
			}
		}
		// Scrolling down by the prepended height keeps the bubble that was at the top in view
		// after older messages appear above it.
		scroolToLocation.sendEmptyMessageAtTime(0, 2000);
	}

	private final Handler addCalculateHight = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View v = (View) msg.obj;
			// measure(0, 0) passes UNSPECIFIED for both dimensions, giving the view's natural
			// height.
			v.measure(0, 0);
			addtoalHeight += v.getMeasuredHeight();
			Log.i("addtoalHeight", "" + addtoalHeight);
		}
	};
	private final Handler firstCalculateHight = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View v = (View) msg.obj;
			v.measure(0, 0);
			totalHeight += v.getMeasuredHeight();
			Log.i("totalHeight", "" + totalHeight);
		}
	};

	private final Handler scroolToLocation = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			scroll.post(new Runnable() {
				public void run() {
					// Reset so that the next older-page load measures from zero.
					scroll.scrollBy(0, addtoalHeight);
					addtoalHeight = 0;
				}
			});

		}
	};
	private final Handler scroolToBottom = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			scroll.post(new Runnable() {
				public void run() {
					scroll.scrollBy(0, totalHeight);
				}
			});

		}
	};

	public void sendInfoContent(View view) {
		// Concatenating with "" turns the Editable into a String.
		final String sendContent = editText_postcontent.getText() + "";
		// Only exactly empty input is rejected; whitespace is sent.
		if (sendContent.equals("")) {
			Toast.makeText(SendInfoMessageActivity.this, "亲，还没有写内容哦~",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The showing dialog also blocks onBackPressed until onPostExecute dismisses it.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Map<String, String> sendDataParam = new HashMap<String, String>();
				sendDataParam.put("uid", uid);
				sendDataParam.put("touid", touid);
				sendDataParam.put("fromuid", fromuid);
				sendDataParam.put("message", sendContent);
				// The field is written on the background thread; AsyncTask makes the value visible
				// to onPostExecute.
				isSucess = BBSService.getInstance().sendReMessageContentText(
						sendDataParam);
				return null;
			}

			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (isSucess) {
					Toast.makeText(SendInfoMessageActivity.this, "回复成功",
							Toast.LENGTH_SHORT).show();
					BBSSendMessageContent content = new BBSSendMessageContent();
					content.setMessage(sendContent);
					// The local bubble uses the user's own avatar URL, not a server value.
					content.setRealavatar(imageurl);
					addMessageData(content);
					editText_postcontent.setText("");
					// Sets the static PmFragment.needRefresh flag after each successful send.
					PmFragment.needRefresh = true;
				} else {
					Toast.makeText(SendInfoMessageActivity.this,
							"亲，发送失败啦，貌似网络问题，请重新操作", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}.execute((Void) null);
	}

	private void initPopupWindow() {
		mProgressDialog = new Dialog(this, R.style.theme_dialog_alert);
		mProgressDialog.setContentView(R.layout.progress);
		// Cancelable, so the back key can close the dialog even though onBackPressed ignores back
		// while it shows.
		mProgressDialog.setCancelable(true);
	}

	/**
	 * 切换到语音录入
	 * 
	 * @param view
	 */
	public void onClickVoice(View view) {
		// Voice input is directed into the reply field.
		VoiceUtil.showDialog(SendInfoMessageActivity.this, editText_postcontent);
	}

}
