/*
 * Keeps pushed messages in one SQLite database through a single shared helper. Saving a chat
 * message inserts its row and also rewrites the conversation row of its two users, carrying the
 * unread count forward. Reading or deleting chats rebuilds DTOs from the rows and wraps them
 * through the factory. Each message class has its own table, chosen by indexing TABLES with the
 * class number. A stored message's row id becomes its DTO id, which later updates use. Pages hold
 * 20 rows ordered newest first, and a sentinel time means starting from the newest.
 */
package com.hyhy.comet.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyhy.comet.message.MessageDto;
import com.hyhy.comet.message.chat.ChatMessageBNS;
import com.hyhy.comet.message.chat.ChatMessageBNSFactory;
import com.hyhy.comet.message.chat.ChatMessageDto;
import com.hyhy.comet.message.chat.ChatTextMessageDto;
import com.hyhy.comet.message.chat.ChatVoiceMessageDto;
import com.hyhy.comet.message.chat.ConversationDto;
import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.hyhy.comet.message.notice.NoticeMessageDto;
import com.hyhy.comet.message.prompt.PromptMessageBNS;
import com.hyhy.comet.message.prompt.PromptMessageDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The local store of pushed messages: chat messages and the conversations they make, the users
 * each user muted (the black list), notices and prompts. Lists come in pages of 20.
 */
public class CometMessageDBUtil extends SQLiteOpenHelper {
    private static final String DB_NAME = "comet.db";
    /**
     * Also placed in the LIMIT clauses by string concatenation.
     */
    private static final int PAGE_SIZE = 20;
    /** The table of each message class. */
    private static final String[] TABLES = { null, "chat_message", "prompt_message",
            "notice_message" };
    /**
     * The order matters: readChats reads the cursor by position, for example 5 for type, 8 for
     * content and 13 for read.
     */
    private static final String CHAT_COLUMNS = "id, my_id, target_id, target_name, target_img,"
            + " type, state, time, content, speech_time, file_path, remote_url, msg_id, read";
    private static CometMessageDBUtil shared;
    /**
     * The application context, kept so getInstance can tell whether the shared helper still
     * belongs to it.
     */
    private final Context context;

    private CometMessageDBUtil(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /** The one instance of the running application. */
    public static synchronized CometMessageDBUtil getInstance(Context context) {
        // Using the application context keeps the static instance from holding on to an activity.
        Context app = context.getApplicationContext();
        // With a different application context, the old helper is closed before a new one replaces
        // it.
        if (shared == null || shared.context != app) {
            if (shared != null) {
                shared.close();
            }
            shared = new CometMessageDBUtil(app);
        }
        return shared;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; AUTOINCREMENT keeps the ids of
        // deleted rows from being reused.
        db.execSQL("CREATE TABLE chat_message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " my_id INTEGER, target_id INTEGER, target_name TEXT, target_img TEXT,"
                + " type INTEGER, state INTEGER, time INTEGER, content TEXT,"
                + " speech_time INTEGER, file_path TEXT, remote_url TEXT, msg_id INTEGER,"
                + " read INTEGER)");
        // The composite key makes each user pair a single row, so replace in updateConversation
        // overwrites the row instead of adding one.
        db.execSQL("CREATE TABLE conversation (my_id INTEGER, target_id INTEGER,"
                + " target_name TEXT, img_url TEXT, message TEXT, time INTEGER, unread INTEGER,"
                + " PRIMARY KEY (my_id, target_id))");
        // Same key, so muting a target twice still leaves one row.
        db.execSQL("CREATE TABLE black_list (my_id INTEGER, target_id INTEGER,"
                + " PRIMARY KEY (my_id, target_id))");
        db.execSQL("CREATE TABLE notice_message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " uid INTEGER, title TEXT, message TEXT, time INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE prompt_message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " uid INTEGER, title TEXT, message TEXT, event_user_name TEXT,"
                + " event_avatar TEXT, url TEXT, time INTEGER, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Turns each value into its String form for the ? bindings; for example, args(3, 7L) gives
     * {"3", "7"}.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /** Stores a new message and gives it its id; a chat message also updates its conversation. */
    public void saveMessage(MessageDto message) {
        // time and read exist in every message table.
        ContentValues values = new ContentValues();
        values.put("time", message.getTime());
        values.put("read", message.isRead() ? 1 : 0);
        // The message's runtime class decides which columns are written; anything that is neither
        // chat nor notice is cast to a prompt.
        if (message instanceof ChatMessageDto) {
            ChatMessageDto chat = (ChatMessageDto) message;
            values.put("my_id", chat.getMyId());
            values.put("target_id", chat.getTargetId());
            values.put("target_name", chat.getTargetName());
            values.put("target_img", chat.getTargetImageUrl());
            values.put("type", chat.getType());
            values.put("state", chat.getState());
            values.put("msg_id", chat.getMsgId());
            if (chat instanceof ChatVoiceMessageDto) {
                ChatVoiceMessageDto voice = (ChatVoiceMessageDto) chat;
                values.put("speech_time", voice.getSpeechTime());
                values.put("file_path", voice.getFilePath());
                values.put("remote_url", voice.getRemoteUrl());
            } else {
                // Every chat message that is not voice is cast to text, as in the factory.
                values.put("content", ((ChatTextMessageDto) chat).getContent());
            }
            // The conversation is rewritten before the message row is inserted, and only for chat
            // messages.
            updateConversation(chat);
        } else if (message instanceof NoticeMessageDto) {
            NoticeMessageDto notice = (NoticeMessageDto) message;
            values.put("uid", notice.getUid());
            values.put("title", notice.getTitle());
            values.put("message", notice.getMessage());
        } else {
            PromptMessageDto prompt = (PromptMessageDto) message;
            values.put("uid", prompt.getUid());
            values.put("title", prompt.getTitle());
            values.put("message", prompt.getMessage());
            values.put("event_user_name", prompt.getEventUserName());
            values.put("event_avatar", prompt.getEventAvatar());
            values.put("url", prompt.getUrl());
        }
        // insert returns the new row id, or -1 on failure, which then stays as the DTO's id; the
        // long is cast to int.
        message.setId((int) getWritableDatabase().insert(TABLES[message.getMessageClass()], null,
                values));
    }

    /** The conversation takes the message as its last one; a new received message is unread. */
    private void updateConversation(ChatMessageDto message) {
        SQLiteDatabase db = getWritableDatabase();
        // Stays 0 when the pair has no conversation yet.
        int unread = 0;
        Cursor c = db.rawQuery("SELECT unread FROM conversation WHERE my_id = ? AND target_id = ?",
                args(message.getMyId(), message.getTargetId()));
        if (c.moveToFirst()) {
            unread = c.getInt(0);
        }
        c.close();
        // Example: a stored count of 2 plus a new received unread message gives 3; a sent message
        // keeps it at 2.
        if (message.getState() == ChatMessageDto.STATE_RECEIVED && !message.isRead()) {
            unread++;
        }
        ContentValues values = new ContentValues();
        values.put("my_id", message.getMyId());
        values.put("target_id", message.getTargetId());
        values.put("target_name", message.getTargetName());
        values.put("img_url", message.getTargetImageUrl());
        values.put("message", message.getSummary());
        values.put("time", message.getTime());
        values.put("unread", unread);
        // replace deletes the row with the same key and inserts the new one, so every column is
        // written afresh rather than merged.
        db.replace("conversation", null, values);
    }

    public void readMessage(MessageDto message) {
        // The table comes from the class index and the id is bound as a parameter; an unstored
        // message with id -1 matches no row.
        getWritableDatabase().execSQL("UPDATE " + TABLES[message.getMessageClass()]
                + " SET read = 1 WHERE id = ?", args(message.getId()));
    }

    public void updateChatMessageState(int id, int state) {
        getWritableDatabase().execSQL("UPDATE chat_message SET state = ? WHERE id = ?",
                args(state, id));
    }

    /**
     * Used once the server has answered a send, so both fields change in one statement.
     */
    public void updateChatMessageSent(int id, long msgId, int state) {
        getWritableDatabase().execSQL("UPDATE chat_message SET msg_id = ?, state = ? WHERE id = ?",
                args(msgId, state, id));
    }

    /** Mutes the target for the user: no more of the target's messages reach the user. */
    public boolean addToBlackList(int myId, int targetId) {
        ContentValues values = new ContentValues();
        values.put("my_id", myId);
        values.put("target_id", targetId);
        // replace returns -1 only on failure, so muting a target that is already muted still
        // returns true.
        return getWritableDatabase().replace("black_list", null, values) != -1;
    }

    public boolean removeFromBlackList(int myId, int targetId) {
        // True only when a row was removed, so a target that was not muted gives false.
        return getWritableDatabase().delete("black_list", "my_id = ? AND target_id = ?",
                args(myId, targetId)) > 0;
    }

    /** The users the user muted. */
    public Set<Integer> getBlackList(int uid) {
        // Empty when the user has muted no one.
        Set<Integer> set = new HashSet<Integer>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT target_id FROM black_list WHERE my_id = ?", args(uid));
        while (c.moveToNext()) {
            set.add(c.getInt(0));
        }
        c.close();
        return set;
    }

    /**
     * The 20 messages between the two users before the time (0: the newest), oldest first.
     */
    public List<ChatMessageBNS> getChatMessageList(Context context, int myId, int targetId,
            long beforeTime) {
        // Takes the 20 newest rows older than beforeTime; id breaks ties in time, so messages with
        // the same millisecond keep their insertion order.
        List<ChatMessageBNS> list = readChats("my_id = ? AND target_id = ? AND time < ?"
                + " ORDER BY time DESC, id DESC LIMIT " + PAGE_SIZE,
                args(myId, targetId, beforeTime == 0 ? Long.MAX_VALUE : beforeTime));
        // The query takes rows newest first so LIMIT keeps the latest 20; reversing afterwards
        // puts them in display order.
        Collections.reverse(list);
        return list;
    }

    /** Deletes the messages between the two users and hands them back. */
    public List<ChatMessageBNS> deleteChatMessages(int targetId, int myId) {
        // Read before deleting, so the caller gets back the removed messages.
        List<ChatMessageBNS> list = readChats("my_id = ? AND target_id = ?",
                args(myId, targetId));
        // The pair's conversation row is left as it is here; deleteConversation removes it.
        getWritableDatabase().delete("chat_message", "my_id = ? AND target_id = ?",
                args(myId, targetId));
        return list;
    }

    /** Deletes every chat message of the user and hands them back. */
    public List<ChatMessageBNS> deleteAllChatMessages(String myId) {
        // myId is a String here and is bound as given, so it must hold the same number as the
        // stored ids.
        List<ChatMessageBNS> list = readChats("my_id = ?", args(myId));
        getWritableDatabase().delete("chat_message", "my_id = ?", args(myId));
        return list;
    }

    private List<ChatMessageBNS> readChats(String where, String[] args) {
        List<ChatMessageBNS> list = new ArrayList<ChatMessageBNS>();
        // where is appended as it is after WHERE, so callers include any ORDER BY and LIMIT in it.
        Cursor c = getReadableDatabase().rawQuery("SELECT " + CHAT_COLUMNS
                + " FROM chat_message WHERE " + where, args);
        while (c.moveToNext()) {
            ChatMessageDto data;
            // Column 5 is type; anything other than voice is read as text.
            if (c.getInt(5) == ChatMessageDto.TYPE_VOICE) {
                // The arguments follow the voice constructor's order, so column 13 (read) comes
                // before 11 (remote_url) and 12 (msg_id).
                data = new ChatVoiceMessageDto(c.getInt(1), c.getInt(2), c.getString(3),
                        c.getString(4), c.getInt(6), c.getLong(7), c.getInt(0), c.getInt(9),
                        c.getString(10), c.getInt(13) == 1, c.getString(11), c.getLong(12));
            } else {
                data = new ChatTextMessageDto(c.getInt(1), c.getInt(2), c.getString(3),
                        c.getString(4), c.getInt(6), c.getLong(7), c.getInt(0), c.getString(8),
                        c.getLong(12), c.getInt(13) == 1);
            }
            // The factory picks the wrapper from the class of the DTO just built.
            list.add(ChatMessageBNSFactory.createChatMessageBNS(data));
        }
        c.close();
        return list;
    }

    public void deleteConversation(int myId, int targetId) {
        getWritableDatabase().delete("conversation", "my_id = ? AND target_id = ?",
                args(myId, targetId));
    }

    public void deleteAllConversations(String myId) {
        getWritableDatabase().delete("conversation", "my_id = ?", args(myId));
    }

    /** The user has seen the conversation: none of it is unread. */
    public void readConversation(int myId, int targetId) {
        // Only the conversation's count is reset; the messages' own read flags stay as they were
        // stored.
        getWritableDatabase().execSQL("UPDATE conversation SET unread = 0"
                + " WHERE my_id = ? AND target_id = ?", args(myId, targetId));
    }

    /** The user's conversations, the latest first. */
    public List<ConversationDto> getConversationsFromDB(String myId) {
        List<ConversationDto> list = new ArrayList<ConversationDto>();
        // The list is ordered by each pair's latest message time, which updateConversation writes
        // on every save.
        Cursor c = getReadableDatabase().rawQuery("SELECT my_id, target_id, target_name, img_url,"
                + " message, time, unread FROM conversation WHERE my_id = ? ORDER BY time DESC",
                args(myId));
        while (c.moveToNext()) {
            // -1 is passed as the id, which the constructor ignores.
            list.add(new ConversationDto(-1, c.getInt(0), c.getInt(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getLong(5), c.getInt(6)));
        }
        c.close();
        return list;
    }

    /** The 20 rows of the user's notices or prompts before the time (-1: the newest). */
    private Cursor page(String columns, String table, int uid, long startTime) {
        // The same query serves both the notice and the prompt tables, which share the uid and
        // time columns.
        return getReadableDatabase().rawQuery("SELECT " + columns + " FROM " + table
                + " WHERE uid = ? AND time < ? ORDER BY time DESC LIMIT " + PAGE_SIZE,
                args(uid, startTime == -1 ? Long.MAX_VALUE : startTime));
    }

    /** The 20 notices of the user before the time (-1: the newest), newest first. */
    public List<NoticeMessageBNS> getNoticeMessageList(Context context, int uid, long startTime) {
        List<NoticeMessageBNS> list = new ArrayList<NoticeMessageBNS>();
        // The column order here must match the cursor indexes read below.
        Cursor c = page("id, uid, title, message, time, read", "notice_message", uid, startTime);
        while (c.moveToNext()) {
            list.add(new NoticeMessageBNS(new NoticeMessageDto(c.getInt(0), c.getInt(1),
                    c.getString(2), c.getString(3), c.getLong(4), c.getInt(5) == 1)));
        }
        c.close();
        return list;
    }

    /** The 20 prompts of the user before the time (-1: the newest), newest first. */
    public List<PromptMessageBNS> getPromptMessageList(Context context, int uid, long startTime) {
        List<PromptMessageBNS> list = new ArrayList<PromptMessageBNS>();
        Cursor c = page("id, uid, title, message, event_user_name, event_avatar, url, time, read",
                "prompt_message", uid, startTime);
        while (c.moveToNext()) {
            list.add(new PromptMessageBNS(new PromptMessageDto(c.getInt(0), c.getInt(1),
                    c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                    c.getString(6), c.getLong(7), c.getInt(8) == 1)));
        }
        c.close();
        return list;
    }

    /** Deletes a notice ("notice_message") or prompt ("prompt_message"); the rows deleted. */
    public int deleteMessge(String table, int id) {
        // table names the table directly; the result is 0 when no row has that id.
        return getWritableDatabase().delete(table, "id = ?", args(id));
    }

    public void readAllPrompt(int uid) {
        // Marks all of the user's prompts read in one statement; DTOs already loaded in memory
        // keep their old flag.
        getWritableDatabase().execSQL("UPDATE prompt_message SET read = 1 WHERE uid = ?",
                args(uid));
    }
}
