/*
 * Shows a one-to-one chat between the local user and one target, both taken from the
 * ConversationDto passed in the starting intent. History is read from the local message database
 * on worker threads in pages. Each page goes back to the main thread through MainHandler and is
 * prepended to messageList, and scrolling to the top asks for the next older page. Outgoing text
 * and Speex voice messages are appended to messageList and then updated through the
 * CometHttpListener callbacks, while ChatReceiver appends incoming messages for the same pair of
 * users. The proximity sensor switches playback between loudspeaker and earpiece, and the mute
 * button adds the target to or removes it from the local blacklist.
 */
package com.velreto.view.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageReceiver;
import com.hyhy.comet.message.chat.ChatMessageBNS;
import com.hyhy.comet.message.chat.ChatMessageBNS.ChatViewHolder;
import com.hyhy.comet.message.chat.ChatMessageBNSFactory;
import com.hyhy.comet.message.chat.ChatMessageDto;
import com.hyhy.comet.message.chat.ChatTextMessageBNS;
import com.hyhy.comet.message.chat.ChatTextMessageBNS.TextViewHolder;
import com.hyhy.comet.message.chat.ChatTextMessageDto;
import com.hyhy.comet.message.chat.ChatVoiceMessageBNS;
import com.hyhy.comet.message.chat.ChatVoiceMessageBNS.VoiceViewHolder;
import com.hyhy.comet.message.chat.ChatVoiceMessageDto;
import com.hyhy.comet.message.chat.ConversationDto;
import com.hyhy.comet.util.CometHttpListener;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.hyhy.comet.util.CometMessageFile;
import com.hyhy.comet.util.NotificationUtil;
import com.hyhy.comet.util.RecordTimer;
import com.hyhy.speex.SpeexRecorder;
import com.velreto.comet.CometService;
import com.velreto.util.HttpQuery;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;
import com.velreto.widget.ChatListView;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends NightModeActivity implements
		View.OnTouchListener, SensorEventListener, AbsListView.OnScrollListener,
		CometHttpListener, DialogInterface.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The push service is started first, so that new messages of this chat reach the screen.
		CometService.startService(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		// The conversation extra must be present, because its getters are called at once without a
		// null check.
		conversation = (ConversationDto) getIntent().getSerializableExtra(
				INTENT_EXTRA_CONVERSATION);
		myId = conversation.getMyId();
		targetId = conversation.getTargetId();
		targetName = conversation.getTargetName();
		targetImageUrl = conversation.getImgUrl();
		// The user's own avatar URL comes from myId, while the target's avatar URL comes from the
		// conversation.
		userImageUrl = HttpQuery.getUserHead(String.valueOf(myId));
		((TextView) findViewById(R.id.tvItemTitle)).setText(targetName);
		handler = new MainHandler();
		inflater = getLayoutInflater();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The sensor is registered in onResume, and its maximum range is the threshold used in
		// onSensorChanged.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		btnMute = (Button) findViewById(R.id.button_mute);
		// The screen starts muted when myId's blacklist in the database already contains targetId.
		isMute = CometMessageDBUtil.getInstance(this).getBlackList(myId).contains(targetId);
		updateMuteButton();
		ivVolume = (ImageView) findViewById(R.id.imageView_volume);
		ivRecording = findViewById(R.id.layout_recording);
		llKeyboard = (LinearLayout) findViewById(R.id.linearLayout_keyboard);
		llVoice = (LinearLayout) findViewById(R.id.linearLayout_voice);
		btnTypeChange = (Button) findViewById(R.id.button_typeChange);
		etInput = (EditText) findViewById(R.id.editText_input);
		btnSendVoice = (Button) findViewById(R.id.button_sendVoice);
		btnSendVoice.setOnTouchListener(this);
		messageList = new ArrayList<ChatMessageBNS>();
		adapter = new ChatListAdapter();
		listView = (ChatListView) findViewById(R.id.listView_chat);
		listView.setAdapter(adapter);
		// The newest messages come first; older ones load on scrolling to the top.
		hasMoreData = true;
		// 0 asks for the first page; later pages pass the time of the oldest loaded message, as
		// onScroll shows.
		getChatMessageListFromDb(0);
		// Above the other message receivers, so that this screen can keep its messages from them.
		receiver = new ChatReceiver();
		receiver.regist(this, 1);
	}

	public static final String INTENT_EXTRA_CONVERSATION = "conversation";
	/**
	 * These are the message codes MainHandler dispatches on. Worker threads use them to hand
	 * results back to the main thread.
	 */
	private static final int HANDLE_RECORD = 1, HANDLE_UPDATE_VOLUME = 2,
			HANDLE_GET_MESSAGE_FROM_DB = 3, HANDLE_CLEAR_LOG = 4;
	/**
	 * inputType starts at 0, so the screen opens in keyboard mode.
	 */
	private static final int INPUT_TYPE_KEYBOARD = 0, INPUT_TYPE_VOICE = 1;

	private Button btnMute;
	private boolean isMute;

	private void updateMuteButton() {
		if (isMute) {
			btnMute.setBackgroundResource(R.drawable.chat_btn_demute);
		} else {
			btnMute.setBackgroundResource(R.drawable.chat_btn_mute);
		}
	}

	/**
	 * An unmuted target needs confirmation in a dialog. Its positive button is wired to this
	 * activity, so confirming runs onClick and then muteUser, while cancelling does nothing.
	 * Unmuting happens at once.
	 */
	public void onClickMute(View v) {
		if (isMute) {
			demuteUser();
		} else {
			// 确认是否要屏蔽这个人
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("要屏蔽" + targetName + "吗？").setMessage(
					"你将收不到" + targetName + "给你发送的任何消息。");
			builder.setPositiveButton("确定", this).setNegativeButton("取消", null);
			builder.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		muteUser();
	}

	private void muteUser() {
		// isMute and the button change only when the database reports success, so a failed write
		// leaves the screen unchanged.
		if (CometMessageDBUtil.getInstance(this).addToBlackList(myId, targetId)) {
			Toast.makeText(this, "已将该用户屏蔽", Toast.LENGTH_SHORT).show();
			isMute = true;
			updateMuteButton();
		}
	}

	private void demuteUser() {
		if ((CometMessageDBUtil.getInstance(this).removeFromBlackList(myId,
				targetId))) {
			Toast.makeText(this, "已解除屏蔽", Toast.LENGTH_SHORT).show();
			isMute = false;
			updateMuteButton();
		}
	}

	/**
	 * currentSensor starts at 0, which is SENSOR_CLOSE. The first far reading during playback
	 * therefore shows the loudspeaker toast.
	 */
	private static final int SENSOR_CLOSE = 0, SENSOR_FAR = 1;

	private AudioManager audioManager;
	private boolean isActivityShowing;
	private SensorManager sensorManager;
	private Sensor sensor;
	private float distance;
	private int currentSensor;
	private Handler handler;
	private InputMethodManager imm;

	private int inputType;
	/**
	 * originAudioMode is saved in onResume and put back in onPause, because the sensor handler
	 * changes the audio mode while the screen is visible.
	 */
	private int originAudioMode;

	private BaseAdapter adapter;
	private ImageView ivVolume;
	private ConversationDto conversation;
	private List<ChatMessageBNS> messageList;
	private ChatListView listView;
	private ChatReceiver receiver;
	private LayoutInflater inflater;
	private boolean isRecording;

	/**
	 * 语音相关
	 */
	private SpeexRecorder recorderInstance;
	private VoiceVolumeListener voiceVolumeListener;

	private Button btnSendVoice;

	private LinearLayout llVoice, llKeyboard;
	private Button btnTypeChange;
	private EditText etInput;
	private View ivRecording;
	private int myId;
	private String userImageUrl;
	private int targetId;
	private String targetName;
	private String targetImageUrl;

	/**
	 * hasMoreData and isLoadingData together stop onScroll from asking for pages past the oldest
	 * one, or while a load is still running.
	 */
	private boolean hasMoreData;
	private boolean isLoadingData;

	@SuppressLint("HandlerLeak")
	public class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case HANDLE_RECORD:
					// record() presets arg2 to 0 and passes the message to the recorder. 0 is read
					// as success, and any other value is treated as a failed recording.
					sendVoice((SpeexRecorder) msg.obj, msg.arg2 == 0);
					break;
				case HANDLE_UPDATE_VOLUME:
					updateVolume(msg.arg1);
					break;
				case HANDLE_GET_MESSAGE_FROM_DB:
					if (msg.obj != null) {
						List<ChatMessageBNS> data = (List<ChatMessageBNS>) msg.obj;
						addData(data);
						// The scroll listener is attached only after a page has arrived, so
						// scrolling cannot start a load before the first page is shown.
						listView.setOnScrollListener(ChatActivity.this);
					}
					// The flag is cleared even when no list came back, so a later scroll can try
					// again.
					isLoadingData = false;
					break;
				case HANDLE_CLEAR_LOG:
					messageList.clear();
					// finish() also marks the conversation read in the database.
					finish();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the database query on a new thread and posts the list to MainHandler. The first message
	 * of each non-empty page is flagged to show its time, so each page shown starts with a time
	 * header.
	 */
	private void getChatMessageListFromDb(final long lastTime) {
		isLoadingData = true;
		new Thread() {
			@Override
			public void run() {
				List<ChatMessageBNS> data = CometMessageDBUtil.getInstance(
						ChatActivity.this).getChatMessageList(ChatActivity.this, myId,
						targetId, lastTime);
				if (data != null && data.size() > 0) {
					data.get(0).setNeedToShowTime(true);
				}
				handler.obtainMessage(HANDLE_GET_MESSAGE_FROM_DB, data)
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * 添加数据，在加载更多数据时调用，注意保持当前位置不变
	 * 
	 * @param data
	 */
	private void addData(List<ChatMessageBNS> data) {
		// Tells an older page apart from the first load. An older page keeps the reader's place,
		// and the first load jumps to the newest message.
		boolean hasMessages = messageList.size() > 0;
		messageList.addAll(0, data);
		if (hasMessages) {
			int position = listView.getFirstVisiblePosition();
			View child = listView.getChildAt(0);
			int top = child.getTop();
			adapter.notifyDataSetChanged();
			// The prepended rows push the visible row down by data.size(). For example, with first
			// visible position 3 at top -12 and 20 rows added, the list reselects row 23 at -12,
			// and the same message stays in place.
			listView.setSelectionFromTop(
					position + data.size(), top);
		} else {
			adapter.notifyDataSetChanged();
			listView.setSelection(messageList.size() - 1);
		}
		// A page shorter than 20 rows is taken as the last one, so hasMoreData turns false and
		// onScroll stops loading.
		if (data.size() < 20) {
			hasMoreData = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is released here, so it stops adding messages after
		// the activity is gone.
		if (receiver != null) {
			receiver.unregist(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_clearLog:
			Toast.makeText(this, "正在删除，请稍候", Toast.LENGTH_SHORT).show();
			clearLog();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list is disabled, and the messages, the conversation row and the returned messages'
	 * files are deleted on a worker thread. HANDLE_CLEAR_LOG then empties the list and closes the
	 * screen on the main thread.
	 */
	private void clearLog() {
		listView.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				CometMessageDBUtil dbUtil = CometMessageDBUtil
						.getInstance(ChatActivity.this);

				List<ChatMessageBNS> list = dbUtil.deleteChatMessages(
						targetId, myId);
				dbUtil.deleteConversation(myId, targetId);
				CometMessageFile.deleteFile(list);
				handler.sendEmptyMessage(HANDLE_CLEAR_LOG);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loudspeaker is turned off and the current audio mode saved. isActivityShowing then
		// lets ChatReceiver claim messages while the screen is visible, and the proximity listener
		// is active only between resume and pause.
		audioManager.setSpeakerphoneOn(false);
		originAudioMode = audioManager.getMode();
		isActivityShowing = true;
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The audio mode and volume stream are restored when leaving, and the sensor is released,
		// so later sensor readings cannot switch audio modes again.
		audioManager.setMode(originAudioMode);
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		isActivityShowing = false;
		sensorManager.unregisterListener(this);
	}

	/**
	 * 用户录音完毕后执行的方法
	 * 
	 * @param success
	 *            是否成功录音
	 * @param recorderInstance
	 */
	private void sendVoice(SpeexRecorder recorderInstance, boolean success) {
		// A failed recording or one shorter than RecordTimer.MIN_RECORD_MILLIS_SECOND deletes its
		// file and sends nothing.
		if (!success) {
			Toast.makeText(this, "录音失败，请检查麦克风是否被占用，存储空间是否充足。",
					Toast.LENGTH_SHORT).show();
			CometMessageFile.deleteFile(recorderInstance.getFileName());
			return;
		}
		int time = (int) recorderInstance.getSpeechTime();
		if (time < RecordTimer.MIN_RECORD_MILLIS_SECOND) {
			Toast.makeText(this, "录音时间太短，多说两句吧。", Toast.LENGTH_SHORT).show();
			CometMessageFile.deleteFile(recorderInstance.getFileName());
			return;
		}
		// The DTO starts in STATE_SENDING, and the duration is stored in whole seconds by integer
		// division. For example, 3750 ms is stored as 3. This activity is passed as the listener,
		// so onComplete, onFailed or onError later updates the message.
		ChatVoiceMessageDto voiceMessage = new ChatVoiceMessageDto(myId, targetId,
				targetName, targetImageUrl, ChatMessageDto.STATE_SENDING, System.currentTimeMillis(),
				-1, time / 1000, recorderInstance.getFileName(), true, null,
				-1L);
		ChatMessageBNS message = ChatMessageBNSFactory
				.createChatMessageBNS(voiceMessage);
		((ChatVoiceMessageBNS) message).sendMessage(this, this);
		messageList.add(message);
		adapter.notifyDataSetChanged();
		listView.setSelection(messageList.size() - 1);
	}

	private void updateVolume(int volume) {
		// Negative levels are clamped to 0. Levels 0 and 1 share the first image, 2 to 6 map to
		// amp2 to amp6, and 7 or more all show amp7.
		switch (volume >= 0 ? volume : 0) {
		case 0:
		case 1:
			ivVolume.setImageResource(R.drawable.amp1);
			break;
		case 2:
			ivVolume.setImageResource(R.drawable.amp2);
			break;
		case 3:
			ivVolume.setImageResource(R.drawable.amp3);
			break;
		case 4:
			ivVolume.setImageResource(R.drawable.amp4);
			break;
		case 5:
			ivVolume.setImageResource(R.drawable.amp5);
			break;
		case 6:
			ivVolume.setImageResource(R.drawable.amp6);
			break;
		default:
			ivVolume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	public void onClickSend(View v) {
		sendText();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Pressing the voice button starts a recording, and releasing or cancelling the touch
		// stops it.
		case MotionEvent.ACTION_DOWN:
			record();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isRecording) {
				stopRecording();
			}
			break;
		}
		// Returning false leaves the touch unconsumed. Only an UP or a cancel after a recording
		// started stops it.
		return false;
	}

	/**
	 * A new recorder writes to a file named from myId and targetId, and a second thread polls its
	 * volume. The recorder gets a HANDLE_RECORD message already aimed at MainHandler. sendVoice
	 * runs only when that message is delivered.
	 */
	private void record() {
		isRecording = true;
		ivRecording.setVisibility(View.VISIBLE);
		recorderInstance = new SpeexRecorder(CometMessageFile.getSpxFileName(
				this, myId, targetId));
		voiceVolumeListener = new VoiceVolumeListener();
		Message msg = new Message();
		msg.what = HANDLE_RECORD;
		msg.obj = recorderInstance;
		msg.setTarget(handler);
		// arg1 holds the list size when recording started. Nothing in this class reads it.
		msg.arg1 = messageList.size();
		msg.arg2 = 0;
		recorderInstance.setMessage(msg);

		recorderInstance.setRecording(true);
		new Thread(recorderInstance).start();
		new Thread(voiceVolumeListener).start();
	}

	/**
	 * Stopping only clears the recorder's flag and the volume poller. The outgoing message is
	 * created later in sendVoice.
	 */
	private void stopRecording() {
		ivRecording.setVisibility(View.GONE);
		recorderInstance.setRecording(false);
		voiceVolumeListener.stop();
		isRecording = false;
	}

	private void sendText() {
		// Text that is empty after trimming is ignored. Otherwise the field is cleared and the
		// message is sent and appended like a voice message.
		String content = etInput.getText().toString().trim();
		if (!TextUtils.isEmpty(content)) {
			etInput.setText("");
			ChatTextMessageDto textMessage = new ChatTextMessageDto(myId, targetId,
					targetName, targetImageUrl, ChatMessageDto.STATE_SENDING,
					System.currentTimeMillis(), -1, content, -1L, true);
			ChatMessageBNS message = ChatMessageBNSFactory
					.createChatMessageBNS(textMessage);
			((ChatTextMessageBNS) message).sendMessage(this, this);
			messageList.add(message);
			adapter.notifyDataSetChanged();
			listView.postDelayed(new Runnable() { // 延时滚动到最后一条消息
						@Override
						public void run() {
							listView.setSelection(messageList.size() - 1);
						}
					}, 100);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading at or beyond the sensor's maximum range counts as far, which selects normal
		// mode and the music stream.
		distance = event.values[0];
		if (distance >= sensor.getMaximumRange()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			if (currentSensor == SENSOR_CLOSE && ChatVoiceMessageBNS.isPlaying()) {
				Toast.makeText(this, "切换成扬声器模式", Toast.LENGTH_SHORT).show();
			}
			currentSensor = SENSOR_FAR;
		} else if (!isRecording) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			if (currentSensor == SENSOR_FAR && ChatVoiceMessageBNS.isPlaying()) {
				Toast.makeText(this, "切换成听筒模式", Toast.LENGTH_SHORT).show();
			}
			currentSensor = SENSOR_CLOSE;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onClickTypeChange(View v) {
		// Toggles between the keyboard and voice panels and updates the switch icon. Hiding the
		// keyboard panel also closes the soft keyboard, and showing it focuses the input and opens
		// the keyboard.
		switch (inputType) {
		case INPUT_TYPE_KEYBOARD:
			btnTypeChange.setBackgroundResource(R.drawable.chat_btn_keyboard);
			llKeyboard.setVisibility(View.GONE);
			llVoice.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etInput.getApplicationWindowToken(), 0);
			inputType = INPUT_TYPE_VOICE;
			break;
		case INPUT_TYPE_VOICE:
			btnTypeChange.setBackgroundResource(R.drawable.chat_btn_voice);
			llKeyboard.setVisibility(View.VISIBLE);
			llVoice.setVisibility(View.GONE);
			etInput.requestFocus();
			imm.showSoftInput(etInput, 0);
			inputType = INPUT_TYPE_KEYBOARD;
			break;
		}
	}

	/**
	 * Each row uses one of five layouts, chosen by message type and direction. Recycled views are
	 * reused only within their type, which keeps their cached holder valid.
	 */
	class ChatListAdapter extends BaseAdapter {

		private static final int TYPE_UNKNOWN = 0, TYPE_RECEIVE_TEXT = 1,
				TYPE_SEND_TEXT = 2, TYPE_RECEIVE_VOICE = 3,
				TYPE_SEND_VOICE = 4;
		private final int[] TYPE = { TYPE_UNKNOWN, TYPE_RECEIVE_TEXT,
				TYPE_SEND_TEXT, TYPE_RECEIVE_VOICE, TYPE_SEND_VOICE };

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// text or voice + send or receive + unknown
			return TYPE.length + 1;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMessageDto data = messageList.get(position).getData();
			// 类型左移一位，接收的消息再减1，超出范围的视为未知类型
			int type = (data.getType() << 1) - (data.getState() == ChatMessageDto.STATE_RECEIVED ? 1 : 0);
			return type < getViewTypeCount() ? type : TYPE_UNKNOWN;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessageBNS message = messageList.get(position);
			ChatViewHolder holder;
			// Only a new view inflates the frame and content layout and loads the avatar. Received
			// and unknown rows get the target's avatar, and sent rows get the user's own. A
			// recycled view takes its holder from the tag, and modifyView fills in the current
			// message every time.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_list_item_message_frame, null);
				LinearLayout iconFrame = (LinearLayout) convertView;
				View contentView;
				String avatarUrl;
				switch (getItemViewType(position)) {
				case TYPE_RECEIVE_TEXT:
					contentView = inflater
							.inflate(
									R.layout.chat_list_item_message_receive_text,
									null);
					holder = createTextViewHolder(iconFrame, contentView);
					avatarUrl = targetImageUrl;
					break;
				case TYPE_SEND_TEXT:
					contentView = inflater.inflate(
							R.layout.chat_list_item_message_send_text, null);
					holder = createTextViewHolder(iconFrame, contentView);
					avatarUrl = userImageUrl;
					break;
				case TYPE_RECEIVE_VOICE:
					contentView = inflater
							.inflate(
									R.layout.chat_list_item_message_receive_voice,
									null);
					holder = createVoiceViewHolder(iconFrame, contentView);
					avatarUrl = targetImageUrl;
					break;
				case TYPE_SEND_VOICE:
					contentView = inflater.inflate(
							R.layout.chat_list_item_message_send_voice,
							null);
					holder = createVoiceViewHolder(iconFrame, contentView);
					avatarUrl = userImageUrl;
					break;
				case TYPE_UNKNOWN:
				default:
					contentView = inflater.inflate(
							R.layout.chat_list_item_message_unknown, null);
					holder = createUnknownViewHolder(iconFrame, contentView);
					avatarUrl = targetImageUrl;
					break;
				}
				imageDownloader.download(avatarUrl, holder.ivAvatar);
				iconFrame.addView(contentView);
				convertView.setTag(holder);
			} else {
				holder = (ChatViewHolder) convertView.getTag();
			}
			message.modifyView(ChatActivity.this, holder, position, ChatActivity.this, listView);
			return convertView;
		}

		private TextViewHolder createTextViewHolder(View iconFrame,
				View contentView) {
			TextViewHolder holder = new TextViewHolder();
			findPublicViewHolder(holder, iconFrame, contentView);
			holder.tvText = (TextView) contentView
					.findViewById(R.id.textView_content);
			return holder;
		}

		private VoiceViewHolder createVoiceViewHolder(View iconFrame,
				View contentView) {
			VoiceViewHolder holder = new VoiceViewHolder();
			findPublicViewHolder(holder, iconFrame, contentView);
			holder.btnVoice = (Button) contentView
					.findViewById(R.id.button_voice);
			holder.tvSpeechTime = (TextView) contentView
					.findViewById(R.id.textView_speechTime);
			holder.viewUnread = contentView.findViewById(R.id.imageView_unread);
			return holder;
		}

		private ChatViewHolder createUnknownViewHolder(View iconFrame,
				View contentView) {
			ChatViewHolder holder = new ChatViewHolder() {
			};
			findPublicViewHolder(holder, iconFrame, contentView);
			return holder;
		}

		/**
		 * The time views belong to the shared frame, and the resend button and avatar to the
		 * content layout. Every holder type gets these four views.
		 */
		private void findPublicViewHolder(ChatViewHolder holder,
				View iconFrame, View contentView) {
			holder.tvTime = (TextView) iconFrame.findViewById(R.id.time);
			holder.viewTime = iconFrame.findViewById(R.id.timely);
			holder.btnResend = (Button) contentView
					.findViewById(R.id.button_resend);
			holder.ivAvatar = (ImageView) contentView
					.findViewById(R.id.imageView_avatar);
		}

	}

	/**
	 * Polls the recorder's volume every 300 ms and posts it to MainHandler as arg1. The flag is
	 * checked only before each cycle, so one more reading may be posted after stop().
	 */
	private class VoiceVolumeListener implements Runnable {
		private boolean isRunning;

		public VoiceVolumeListener() {
			isRunning = true;
		}

		@Override
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int volume = recorderInstance.getVolume();
				handler.obtainMessage(HANDLE_UPDATE_VOLUME, volume, 0)
						.sendToTarget();
			}
		}

		public void stop() {
			isRunning = false;
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing ChatActivity before
	 * the new intent is handled.
	 */
	public static void startActivity(Activity activity,
			ConversationDto conversation) {
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra(INTENT_EXTRA_CONVERSATION, conversation);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	private class ChatReceiver extends MessageReceiver {
		@Override
		protected void getNewMessage(MessageBNS message) {
			// Only chat messages between this myId and targetId are taken. While the screen is
			// visible, the broadcast is aborted so later receivers skip it, and an unread message
			// triggers NotificationUtil.tip. The message is appended even when the screen is not
			// visible.
			if (message instanceof ChatMessageBNS) {
				ChatMessageBNS bns = (ChatMessageBNS) message;
				if (bns.getData().getTargetId() == targetId
						&& bns.getData().getMyId() == myId) {
					if (isActivityShowing) {
						abortBroadcast();
						if (!message.getData().isRead()) {
							NotificationUtil.tip(ChatActivity.this, 500);
						}
					}
					// Errors while appending or scrolling are swallowed, so a failed list update
					// does not stop the receiver.
					try {
						messageList.add(bns);
						adapter.notifyDataSetChanged();
						listView.setSelection(messageList.size() - 1);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		// Every exit path, including the one after clearing the log, marks the conversation read
		// before closing.
		CometMessageDBUtil.getInstance(this).readConversation(myId, targetId);
		super.finish();
	}

	@Override
	public void onFailed(int requestCode, MessageBNS data) {
		((ChatMessageBNS) data).getData().setState(ChatMessageDto.STATE_FAILED);
		adapter.notifyDataSetChanged();
		CometMessageDBUtil.getInstance(this).updateChatMessageState(
				((ChatMessageBNS) data).getData().getId(), ChatMessageDto.STATE_FAILED);
	}

	@Override
	public void onError(int requestCode, int statusCode, MessageBNS data) {
		onFailed(requestCode, data);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reaching the top row loads the page older than the first message's time, unless all
		// pages are loaded or a load is running.
		if (firstVisibleItem == 0 && hasMoreData && !isLoadingData) {
			long lastItemTime = 0;
			if (messageList != null && messageList.size() > 0) {
				lastItemTime = messageList.get(0).getData().getTime();
			}
			getChatMessageListFromDb(lastItemTime);
		}
	}

	@Override
	public void onComplete(int requestCode, String entityResult,
			MessageBNS data) {
		((ChatMessageBNS)data).onResponseOfSendMessage(this, entityResult);
		adapter.notifyDataSetChanged();
	}
}
