/*
 * Runs a polling loop on the main thread. Each start command calls fetch, which runs the request
 * and parsing on a new thread. The results are posted back through handler, which clears fetching,
 * passes the messages to deliver and queues poll to call fetch again after POLL_MILLIS. The
 * fetching flag allows one request at a time, and stopped ends the loop after onDestroy. Deliver
 * chains ordered broadcasts so that each message is fully handled before the next is sent, and the
 * unread counts go last.
 */
package com.velreto.comet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageDto;
import com.hyhy.comet.message.MessageReceiver;
import com.hyhy.comet.message.chat.ChatMessageBNSFactory;
import com.hyhy.comet.message.chat.ChatMessageDto;
import com.hyhy.comet.message.chat.ChatTextMessageDto;
import com.hyhy.comet.message.chat.ChatVoiceMessageDto;
import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.hyhy.comet.message.notice.NoticeMessageDto;
import com.hyhy.comet.message.prompt.PromptMessageBNS;
import com.hyhy.comet.message.prompt.PromptMessageDto;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.hyhy.comet.util.CometMessageFile;
import com.velreto.dto.NewNoticeDto;
import com.velreto.service.UserManager;
import com.velreto.util.MessageMarkUtil;
import com.velreto.util.NetUtil;
import com.velreto.view.base.ZstjApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The push service. While a user is signed in it asks the push server for the user's new
 * messages, at once on each start and then every few seconds, keeps them in the local store and
 * hands each on as an ordered broadcast (see MessageReceiver), so that the screen showing it can
 * keep it from the others. Chat messages from users the user muted are dropped. It also keeps
 * the unread counts of the forum's messages, prompts and notices, and tells the red dots.
 */
public class CometService extends Service {
    public static final String URL = "http://push.citynews.example/comet.php";
    /**
     * This is the pause between the end of one round and the next request, so a slow request
     * pushes later rounds back instead of overlapping them.
     */
    private static final long POLL_MILLIS = 5000;

    private Handler handler;
    /**
     * True from the start of a request until its results are posted back. It is only touched on
     * the handler's thread, so a start command that arrives mid-request launches no second
     * request.
     */
    private boolean fetching;
    /**
     * Set in onDestroy so that a request still in flight schedules no further round after the
     * service has ended.
     */
    private boolean stopped;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            fetch();
        }
    };

    public static void startService(Context context) {
        context.startService(new Intent(context, CometService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, CometService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so poll rounds, result handling and broadcast replies all
        // run there, one at a time.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fetch();
        // START_STICKY lets the system restart the service after its process is killed; the
        // restart reaches fetch again, and fetch ignores the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // Drops a waiting round. A request already running still posts its results, but stopped
        // keeps it from queueing another round.
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Asks for new messages now, unless a request is under way; with nobody signed in, stops. */
    private void fetch() {
        final String uid = UserManager.sharedUserManager(this).getUid();
        if (TextUtils.isEmpty(uid)) {
            // With nobody signed in the service ends itself and queues no round, so polling
            // resumes only on a new start.
            stopSelf();
            return;
        }
        if (fetching) {
            return;
        }
        fetching = true;
        // Removes a queued round, so a start command that arrives while a round is waiting does
        // not lead to two requests.
        handler.removeCallbacks(poll);
        new Thread() {
            @Override
            public void run() {
                final List<MessageBNS> messages = new ArrayList<MessageBNS>();
                final NewNoticeDto counts = receive(uid, messages);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetching = false;
                        deliver(messages, counts);
                        if (!stopped) {
                            // The next round always waits POLL_MILLIS after this one's results,
                            // whether or not the request succeeded. For example, a 2 s request
                            // gives about 7 s between request starts.
                            handler.postDelayed(poll, POLL_MILLIS);
                        }
                    }
                });
            }
        }.start();
    }

    /** Stores the user's new messages and adds them to the list; the unread counts, or null. */
    private NewNoticeDto receive(String uid, List<MessageBNS> messages) {
        // A null answer returns null counts and leaves the list empty, so deliver sends nothing
        // for this round.
        String answer = NetUtil.httpGet(URL + "?action=poll&uid=" + uid);
        if (answer == null) {
            return null;
        }
        try {
            // A uid that is not a number ends the round the same way as an unparsable answer: null
            // counts.
            int myId = Integer.parseInt(uid);
            CometMessageDBUtil db = CometMessageDBUtil.getInstance(this);
            Set<Integer> muted = db.getBlackList(myId);
            JSONObject json = new JSONObject(answer);
            JSONArray list = json.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Only chat items are checked against the muted set, and a dropped item is neither
                // saved nor delivered. Prompts and notices from anyone are kept.
                if (item.getInt("class") == MessageDto.CLASS_CHAT
                        && muted.contains(item.getInt("from"))) {
                    continue;
                }
                MessageBNS message = toMessage(myId, item);
                // Each kept message is saved before it is listed. If a later item throws, the
                // messages already added stay in the caller's list and are still delivered; only
                // the counts come back null.
                db.saveMessage(message.getData());
                messages.add(message);
            }
            // The counts are read after the whole list, so a missing count key also makes the
            // counts null, even though every message was handled.
            return new NewNoticeDto(json.getInt("newpm"), json.getInt("newprompt"),
                    json.getInt("newnotice"));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    /** The message of the server's item; a voice message's file is fetched. */
    private MessageBNS toMessage(int myId, JSONObject item) throws JSONException {
        long time = item.getLong("time");
        // The class value picks the kind: the chat class and the prompt class by their constants,
        // and any other value becomes a notice.
        switch (item.getInt("class")) {
        case MessageDto.CLASS_CHAT:
            int from = item.getInt("from");
            String name = item.getString("fromname");
            String avatar = item.getString("fromavatar");
            if (item.getInt("type") == ChatMessageDto.TYPE_VOICE) {
                String file = CometMessageFile.getSpxFileName(this, myId, from);
                // The clip is downloaded here on the worker thread during the poll. If the
                // download gives null, nothing is written, yet the message still carries the path.
                saveFile(NetUtil.getBytes(item.getString("voice")), file);
                return ChatMessageBNSFactory.createChatMessageBNS(new ChatVoiceMessageDto(myId,
                        from, name, avatar, ChatMessageDto.STATE_RECEIVED, time, -1,
                        item.getInt("speechtime"), file, false, item.getString("voice"),
                        item.getLong("msgid")));
            }
            return ChatMessageBNSFactory.createChatMessageBNS(new ChatTextMessageDto(myId, from,
                    name, avatar, ChatMessageDto.STATE_RECEIVED, time, -1,
                    item.getString("content"), item.getLong("msgid"), false));
        case MessageDto.CLASS_PROMPT:
            return new PromptMessageBNS(new PromptMessageDto(-1, myId, item.getString("title"),
                    item.getString("message"), item.getString("author"),
                    item.getString("avatar"), item.getString("url"), time, false));
        default:
            return new NoticeMessageBNS(new NoticeMessageDto(-1, myId, item.getString("title"),
                    item.getString("message"), time, false));
        }
    }

    private static void saveFile(byte[] bytes, String path) {
        if (bytes == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the message stays, without its sound
        }
    }

    /**
     * Hands the messages on one at a time, each once the one before it has been through every
     * receiver, then the unread counts.
     */
    private void deliver(final List<MessageBNS> messages, final NewNoticeDto counts) {
        if (!messages.isEmpty()) {
            // remove(0) shortens the shared list, so each reply callback picks up the next message
            // until the list is empty.
            Intent intent = new Intent(MessageReceiver.ACTION_NEW_MESSAGE)
                    .setPackage(getPackageName())
                    .putExtra(MessageReceiver.EXTRA_MESSAGE, messages.remove(0));
            // The result receiver runs on handler after every ordered receiver, even if one
            // aborted, and then recurses. For example, three messages give three broadcasts in
            // strict sequence and then the counts.
            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    deliver(messages, counts);
                }
            }, handler, 0, null, null);
        } else if (counts != null) {
            ((ZstjApp) getApplication()).setNewNotice(counts);
            sendBroadcast(new Intent(MessageMarkUtil.ACTION_GET_NEW_NOTICE)
                    .setPackage(getPackageName()));
        }
    }
}
