/*
 * Tests one-to-one chat through the chat screen, the conversation list and the push service that
 * fetches new messages. signIn switches the current user by id and openChat builds a chat screen
 * for a conversation the test describes. receive runs one fetch of the push service for whoever is
 * signed in, and storeChat writes messages straight into the message database. Both users act in
 * the same process, so a test sends as one user, signs in as the other, and then inspects the
 * database, the list rows and the files on disk.
 */
package com.velreto.view.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyhy.comet.message.chat.ChatMessageBNS;
import com.hyhy.comet.message.chat.ChatMessageDto;
import com.hyhy.comet.message.chat.ChatTextMessageDto;
import com.hyhy.comet.message.chat.ChatVoiceMessageDto;
import com.hyhy.comet.message.chat.ConversationDto;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.hyhy.comet.util.CometMessageFile;
import com.velreto.TestSupport;
import com.velreto.comet.CometService;
import com.velreto.dto.NewNoticeDto;
import com.velreto.view.R;
import com.velreto.view.base.ZstjApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    /**
     * Set in setUp before each test. The database is a single instance obtained from the
     * application.
     */
    private Application app;
    private CometMessageDBUtil db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = CometMessageDBUtil.getInstance(app);
    }

    private void signIn(String uid) throws Exception {
        // Any id other than 1001 signs in the second account, so only 1001 and 1002 are meant.
        boolean sea = uid.equals("1001");
        TestSupport.signIn(sea ? "海边的风" : "老城南", sea ? "sea123" : "south456");
    }

    /** The conversation list, opened from the "me" tab's entry. */
    private ConversationActivity conversations() {
        // Tab 4 holds the conversation entry. Its click starts the list, which is built from the
        // intent the application recorded.
        MyInfoActivityTest.meTab(new Intent().putExtra("selectTab", "4"))
                .findViewById(R.id.linearLayout_conversation).performClick();
        // Runs the posted click work so the start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private ActivityController<ChatActivity> openChat(int myId, int targetId, String name) {
        // The conversation carries both user ids and the target's name; its other fields are null
        // or zero.
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(
                ChatActivity.INTENT_EXTRA_CONVERSATION,
                new ConversationDto(-1, myId, targetId, name, null, null, 0L, 0))).setup();
    }

    /** The signed-in user's push service fetches once. */
    private void receive() {
        // Every call builds a new service instance, so no state in the service object carries over
        // between fetches.
        Robolectric.buildService(CometService.class).create().startCommand(0, 1);
    }

    private static ChatMessageDto message(ListView list, int position) {
        return ((ChatMessageBNS) list.getItemAtPosition(position)).getData();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** A sends B a text and a voice message, as the chat screen does. */
    private void sendTextAndVoice() throws Exception {
        signIn("1001");
        ChatActivity chat = openChat(1001, 1002, "老城南").get();
        final ListView list = (ListView) chat.findViewById(R.id.listView_chat);
        ((EditText) chat.findViewById(R.id.editText_input)).setText("你好");
        // Sends the text, then switches input to voice mode, where the hold-to-talk button is
        // shown.
        chat.findViewById(R.id.button_send).performClick();
        chat.findViewById(R.id.button_typeChange).performClick();
        View talk = chat.findViewById(R.id.button_sendVoice);
        assertEquals(View.VISIBLE, talk.getVisibility());
        touch(talk, MotionEvent.ACTION_DOWN);
        // A real 1.2 second hold gives a recording counted as one second, as the speech-time check
        // below confirms.
        Thread.sleep(1200);
        touch(talk, MotionEvent.ACTION_UP);
        // Both messages must be in the sent state before the other user signs in.
        TestSupport.waitFor(() -> list.getCount() == 2
                && message(list, 0).getState() == ChatMessageDto.STATE_SENT
                && message(list, 1).getState() == ChatMessageDto.STATE_SENT);
        assertEquals(1, ((ChatVoiceMessageDto) message(list, 1)).getSpeechTime());
    }

    @Test
    public void theOtherUserReceivesTextAndVoiceCountedUnreadUntilTheChatIsSeen() throws Exception {
        sendTextAndVoice();

        signIn("1002");
        ConversationActivity conversations = conversations();
        final ListView rows = (ListView) conversations.findViewById(R.id.listView_conversations);
        // The list is already open before the fetch, so the new conversation must appear in it
        // live.
        receive();
        TestSupport.waitFor(() -> rows.getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("海边的风", ((TextView) row.findViewById(R.id.textView_userName)).getText());
        // The row shows two unread messages and, for the last one, the voice type label instead of
        // text.
        assertEquals("2条未读：[语音]",
                ((TextView) row.findViewById(R.id.textView_message)).getText().toString());

        rows.performItemClick(row, 0, 0);
        Intent opened = shadowOf(conversations).getNextStartedActivity();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                opened).setup();
        final ListView list = (ListView) chat.get().findViewById(R.id.listView_chat);
        TestSupport.waitFor(() -> list.getCount() == 2);
        assertEquals("你好", ((ChatTextMessageDto) message(list, 0)).getContent());
        ChatVoiceMessageDto voice = (ChatVoiceMessageDto) message(list, 1);
        assertEquals(ChatMessageDto.STATE_RECEIVED, voice.getState());
        // The received voice message has a non-empty file on disk.
        assertTrue(new File(voice.getFilePath()).length() > 0);

        // Finishing the chat marks the conversation read, so its unread count drops to 0.
        chat.get().finish();
        assertEquals(0, db.getConversationsFromDB("1002").get(0).getUnread());
    }

    @Test
    public void aMutedUsersMessagesAreDropped() throws Exception {
        signIn("1002");
        ChatActivity chat = openChat(1002, 1001, "海边的风").get();
        // Muting asks first; confirming puts the other user on this user's blacklist.
        chat.findViewById(R.id.button_mute).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getBlackList(1002).contains(1001));

        sendTextAndVoice();
        signIn("1002");
        // Kept by reference: a new notice object after the fetch shows the fetch finished, even
        // though nothing reached the conversations.
        final NewNoticeDto before = ((ZstjApp) app).getNewNotice();
        receive();
        TestSupport.waitFor(() -> ((ZstjApp) app).getNewNotice() != before);
        assertTrue(db.getConversationsFromDB("1002").isEmpty());
    }

    /** A stored chat between 1001 and the target: a text and a voice message with its file. */
    private String storeChat(int targetId, String name) throws Exception {
        // The text is dated one second before the voice message, so the voice message is the
        // latest.
        long now = System.currentTimeMillis();
        db.saveMessage(new ChatTextMessageDto(1001, targetId, name, null,
                ChatMessageDto.STATE_RECEIVED, now - 1000, -1, "早", 1L, false));
        // An empty voice file is created at the name the app derives for this pair, so its
        // deletion can be checked.
        String file = CometMessageFile.getSpxFileName(app, 1001, targetId);
        new FileOutputStream(file).close();
        db.saveMessage(new ChatVoiceMessageDto(1001, targetId, name, null,
                ChatMessageDto.STATE_RECEIVED, now, -1, 2, file, false, null, 2L));
        return file;
    }

    @Test
    public void clearingTheLogDeletesTheChatWithItsVoiceFiles() throws Exception {
        signIn("1001");
        String file = storeChat(1002, "老城南");
        final ChatActivity chat = openChat(1001, 1002, "老城南").get();
        final ListView list = (ListView) chat.findViewById(R.id.listView_chat);
        TestSupport.waitFor(() -> list.getCount() == 2);
        shadowOf(chat).clickMenuItem(R.id.action_clearLog);
        TestSupport.waitFor(chat::isFinishing);
        // Clearing removes the messages, the conversation row and the voice file, and closes the
        // screen.
        assertTrue(db.getChatMessageList(app, 1001, 1002, 0).isEmpty());
        assertTrue(db.getConversationsFromDB("1001").isEmpty());
        assertFalse(new File(file).exists());
    }

    @Test
    public void aLongPressDeletesOneConversation() throws Exception {
        signIn("1001");
        storeChat(1002, "老城南");
        String file = storeChat(1003, "小北");
        ConversationActivity conversations = conversations();
        ListView rows = (ListView) conversations.findViewById(R.id.listView_conversations);
        assertEquals(2, rows.getCount());
        // Row 0 is the 1003 conversation, stored last. A message from 1002 then moves that one to
        // the top, yet confirming must still delete 1003, as the checks below show.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // while it asks, a message from the other one moves that conversation to the top
        server.store.getJSONArray("chats").put(new JSONObject().put("msgid", 1)
                .put("from", "1002").put("to", "1001").put("type", 1).put("content", "在吗")
                .put("time", System.currentTimeMillis()).put("delivered", false));
        receive();
        TestSupport.waitFor(() -> ((ConversationDto) rows.getItemAtPosition(0)).getTargetId()
                == 1002);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getCount());
        TestSupport.waitFor(() -> !new File(file).exists());
        List<ConversationDto> left = db.getConversationsFromDB("1001");
        assertEquals(1, left.size());
        assertEquals(1002, left.get(0).getTargetId());
        // Three messages remain with 1002: the two stored and the one just received.
        assertEquals(3, db.getChatMessageList(app, 1001, 1002, 0).size());
    }

    @Test
    public void aCancelledTouchStopsTheRecording() throws Exception {
        signIn("1001");
        ChatActivity chat = openChat(1001, 1002, "老城南").get();
        final ListView list = (ListView) chat.findViewById(R.id.listView_chat);
        chat.findViewById(R.id.button_typeChange).performClick();
        View talk = chat.findViewById(R.id.button_sendVoice);
        touch(talk, MotionEvent.ACTION_DOWN);
        Thread.sleep(1200);
        // A cancel instead of a release still ends recording: the overlay hides and one message is
        // added to the list.
        touch(talk, MotionEvent.ACTION_CANCEL);
        assertEquals(View.GONE, chat.findViewById(R.id.layout_recording).getVisibility());
        TestSupport.waitFor(() -> list.getCount() == 1);
    }
}
