/*
 * Shows the signed-in user's private chat conversations as a list and keeps it current while the
 * screen is visible. Each resume loads the conversations from the message database, moves
 * blacklisted partners to the end and refreshes the adapter. A message receiver registered between
 * onResume and onPause turns each incoming chat message into a conversation and moves it to the
 * top. Tapping a row opens the chat, long-pressing asks whether to delete it, and the menu can
 * clear everything. Database and file deletions run on background threads.
 */
package com.velreto.view.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageReceiver;
import com.hyhy.comet.message.chat.ChatMessageBNS;
import com.hyhy.comet.message.chat.ConversationDto;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.hyhy.comet.util.CometMessageFile;
import com.velreto.comet.CometService;
import com.velreto.service.UserManager;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.MainTabActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own item click, long-click and dialog button listener, so the long-press dialog's
 * positive button reaches onClick below.
 */
public class ConversationActivity extends NightModeActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DialogInterface.OnClickListener {

	private List<ConversationDto> list;
	private ConversationAdapter adapter;
	private ListView lvConversations;

	public static final int REQUEST_CHAT = 0;
	public static final int RESULT_CHAT_CLEAR_LOG = 1;
	public static final int RESULT_HAS_READ = 2;

	public static final int HANDLE_GET_NEW_MESSAGE = 1;
	public static final int HANDLE_UPDATE_CONVERSATION = 2;
	public static final int HANDLE_REMOVE_CONVERSATION = 4;

	private ConversationReceiver receiver;

	private String myId;
	/**
	 * Holds the long-pressed row until the delete dialog's positive button is handled in onClick.
	 */
	private ConversationDto selected;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Starts the comet message service before the activity is built.
		CometService.startService(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_activity_conversation);
		TextView title = (TextView) findViewById(R.id.tvItemTitle);
		title.setText("私信");
		myId = UserManager.sharedUserManager(getApplicationContext()).getUid();

		receiver = new ConversationReceiver();

		lvConversations = (ListView) findViewById(R.id.listView_conversations);
		adapter = new ConversationAdapter();
		lvConversations.setAdapter(adapter);

		lvConversations.setOnItemClickListener(this);
		lvConversations.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the list loads, so a message arriving on the first
		// resume finds list still null and is dropped by getNewMessage.
		receiver.regist(this, 0);
		getConversationFromDb();
	}

	@Override
	public void onPause() {
		super.onPause();
		receiver.unregist(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_clearAllLog:
			clearLog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the whole list with a fresh database read, so rows added by the receiver earlier
	 * are re-read from storage.
	 */
	private void getConversationFromDb() {
		list = CometMessageDBUtil.getInstance(this).getConversationsFromDB(
				myId);
		
		//黑名单的排到最后
		try {
			// A myId that is not a number throws here, and the catch keeps the order from the
			// database.
			int uid = Integer.parseInt(myId);
			
			// 取黑名单
			Set<Integer> blackList = CometMessageDBUtil.getInstance(this)
					.getBlackList(uid);

			List<ConversationDto> muteList = new ArrayList<ConversationDto>();
			
			for (int i = 0; i < list.size(); i++) {
				ConversationDto conversation = list.get(i);
				if (blackList.contains(conversation.getTargetId())) {
					// Steps i back after removing so the element that shifts into slot i is not
					// skipped. For example, [A, B(blacklisted), C] becomes [A, C, B].
					list.remove(i--);
					muteList.add(conversation);
				}
			}
			list.addAll(muteList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		adapter.notifyDataSetChanged();
		if (list.size() == 0) {
			Toast.makeText(this, "你还没有私信，去论坛交些朋友吧！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * When indexOf finds an equal entry, its unread count is added to the new one and the old row
	 * is dropped. Existing unread 2 plus incoming 1 gives 3, and the row moves to the top. With no
	 * match the conversation is simply inserted first.
	 */
	private void updateConversation(ConversationDto conversation) {
		int index = list.indexOf(conversation);
		if (index >= 0) {
			conversation.setUnread(list.get(index).getUnread()
					+ conversation.getUnread());
			list.remove(index);
		}
		list.add(0, conversation);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void getNewMessage(ConversationDto conversation) {
		if (list == null || conversation == null) {
			return;
		}
		updateConversation(conversation);
	}

	private class ConversationReceiver extends MessageReceiver {
		protected void getNewMessage(MessageBNS msg) {
			if (msg instanceof ChatMessageBNS) {
				ConversationDto conversation = ConversationDto
						.getConversationFromMessage((ChatMessageBNS) msg);
				ConversationActivity.this.getNewMessage(conversation);
			}
		}
	}

	public class ConversationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.message_box_pm_list_item, null);
			}

			ConversationDto dto = list.get(position);

			TextView tvName = (TextView) convertView
					.findViewById(R.id.textView_userName);
			TextView tvMessage = (TextView) convertView
					.findViewById(R.id.textView_message);
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.textView_time);
			ImageView ivAvatar = (ImageView) convertView
					.findViewById(R.id.imageView_avatar);

			imageDownloader.download(dto.getImgUrl(), ivAvatar);

			tvName.setText(dto.getTargetName());

			// Unread rows show the count before the text in red. Read rows show the plain text in
			// gray.
			if (dto.getUnread() > 0) {
				tvMessage.setText(dto.getUnread() + "条未读：" + dto.getMessage());
				tvMessage.setTextColor(Color.RED);
			} else {
				tvMessage.setText(dto.getMessage());
				tvMessage.setTextColor(Color.rgb(128, 128, 128));
			}

			tvTime.setText(PrettyDateFormat.format2DateTimeString(dto.getTime()));

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openChatActivity(position);
	}

	private void openChatActivity(int position) {
		ConversationDto conversation = list.get(position);
		ChatActivity.startActivity(this, conversation);
		// Resets the unread count only on the in-memory item. The row redraws without the red
		// count the next time the adapter refreshes.
		if (conversation.getUnread() > 0) {
			conversation.setUnread(0);
		}
	}

	private void clearLog() {
		new Thread() {
			public void run() {

				// The chat rows are deleted first because that call returns the messages whose
				// stored files are removed afterwards.
				List<ChatMessageBNS> clearFileList = CometMessageDBUtil
						.getInstance(ConversationActivity.this)
						.deleteAllChatMessages(myId);
				CometMessageDBUtil
						.getInstance(ConversationActivity.this)
						.deleteAllConversations(myId);
				CometMessageFile.deleteFile(clearFileList);

				// The list backing the adapter is cleared and redrawn on the UI thread, after the
				// background deletions have run.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						list.clear();
						adapter.notifyDataSetChanged();
					}
				});
			};
		}.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		selected = list.get(position);

		new AlertDialog.Builder(this).setTitle("提示").setMessage("要删除这个对话吗？")
				.setPositiveButton("是", this).setNegativeButton("否", null)
				.show();

		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Copies selected into a final local so the background thread keeps this row even if
		// another long-press changes selected. The row leaves the screen at once, before the
		// storage deletion runs.
		final ConversationDto dto = selected;
		list.remove(dto);
		adapter.notifyDataSetChanged();

		new Thread() {
			public void run() {

				// 删除所有的消息
				CometMessageDBUtil dbUtil = CometMessageDBUtil
						.getInstance(ConversationActivity.this);
				// This local list holds the deleted messages and hides the field of the same name.
				// Their files are removed after the conversation row is deleted.
				List<ChatMessageBNS> list = dbUtil.deleteChatMessages(
						dto.getTargetId(), dto.getMyId());
				dbUtil.deleteConversation(dto.getMyId(), dto.getTargetId());
				CometMessageFile.deleteFile(list);
			};
		}.start();
	}

	@Override
	public void finish() {
		// 如果是activity栈中的根，那么关闭时跳转到主界面
		if (isTaskRoot()) {
			// When this screen is the task's root, leaving it opens the main tab screen instead of
			// closing the app's last screen.
			Intent it = new Intent(this, MainTabActivity.class);
			startActivity(it);
		}
		super.finish();
	}
}
