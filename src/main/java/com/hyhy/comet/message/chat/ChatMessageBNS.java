/*
 * Adds display and sending to a chat message. modifyView compares with the previous list item to
 * decide whether the row shows a time header, and it wires the resend button to sendMessage.
 * Subclasses build their own parameters in sendMessage and pass them to send. send marks the
 * message as sending in the store, posts it on a background thread and reports back on the main
 * thread. onResponseOfSendMessage turns the server's answer into the final state and server id,
 * both in memory and in the store.
 */
package com.hyhy.comet.message.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.util.CometHttpListener;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.velreto.comet.CometService;
import com.velreto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A chat message as the chat screen shows and sends it.
 */
public abstract class ChatMessageBNS extends MessageBNS<ChatMessageDto> {
    public static final int REQUEST_SEND = 1;
    /** Rows further apart than this show their time. */
    private static final long TIME_GAP_MILLIS = 5 * 60 * 1000;

    /**
     * When set, the row shows its time whatever the gap; otherwise only the first row and rows
     * after a gap do.
     */
    private boolean needToShowTime;

    protected ChatMessageBNS(ChatMessageDto data) {
        super(data);
    }

    /** The views of one row of the chat list. */
    public static abstract class ChatViewHolder {
        public TextView tvTime;
        public View viewTime;
        public Button btnResend;
        public ImageView ivAvatar;
    }

    public void setNeedToShowTime(boolean needToShowTime) {
        this.needToShowTime = needToShowTime;
    }

    /** Sends the message to its target; the listener hears the answer on the UI thread. */
    public abstract void sendMessage(Context context, CometHttpListener listener);

    /** Fills the row's own views. */
    protected abstract void bindContent(Activity context, ChatViewHolder holder);

    /** Shows this message in its row at position of the list. */
    public void modifyView(final Activity context, final ChatViewHolder holder, int position,
            final CometHttpListener listener, ListView listView) {
        // Example: the previous message at 10:00:00 and this one at 10:05:01 are 301000 ms apart,
        // which is over 300000, so the time shows; at exactly 10:05:00 it does not.
        boolean showTime = needToShowTime || position == 0;
        if (!showTime) {
            // The adapter must hold ChatMessageBNS items in time order, because the previous
            // position is cast and compared.
            ChatMessageBNS previous = (ChatMessageBNS) listView.getItemAtPosition(position - 1);
            showTime = data.getTime() - previous.getData().getTime() > TIME_GAP_MILLIS;
        }
        holder.viewTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
        // The text is set even when the time view is hidden, so a recycled row never keeps another
        // message's time.
        holder.tvTime.setText(DateFormat.format("MM-dd kk:mm", data.getTime()));
        holder.btnResend.setVisibility(data.getState() == ChatMessageDto.STATE_FAILED
                ? View.VISIBLE : View.GONE);
        // The listener is set on every bind because rows are recycled, and a tap must resend the
        // message bound now, not an earlier one.
        holder.btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once, so a second tap can't resend while the request runs; send then
                // sets the state back to sending.
                holder.btnResend.setVisibility(View.GONE);
                sendMessage(context, listener);
            }
        });
        bindContent(context, holder);
    }

    /**
     * Stores the message as being sent, then posts it with its own parameters to the push
     * server.
     */
    protected void send(Context context, final CometHttpListener listener,
            final Map<String, String> params) {
        // The in-memory state changes first, so saveMessage writes the sending state into a new
        // row.
        data.setState(ChatMessageDto.STATE_SENDING);
        CometMessageDBUtil db = CometMessageDBUtil.getInstance(context);
        // An id of -1 means the message was never stored: the first send inserts the row and
        // updates the conversation, while a resend only updates the row's state.
        if (data.getId() == -1) {
            db.saveMessage(data);
        } else {
            db.updateChatMessageState(data.getId(), ChatMessageDto.STATE_SENDING);
        }
        // These keys go into the subclass's map and overwrite any entry it put under the same
        // name.
        params.put("from", String.valueOf(data.getMyId()));
        params.put("to", String.valueOf(data.getTargetId()));
        params.put("type", String.valueOf(data.getType()));
        // Created here but tied to the main looper, so the listener always runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final String answer = NetUtil.httpPost(CometService.URL + "?action=send", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null answer from NetUtil.httpPost is reported as a failure; this
                        // method never calls onError.
                        if (answer == null) {
                            listener.onFailed(REQUEST_SEND, ChatMessageBNS.this);
                        } else {
                            listener.onComplete(REQUEST_SEND, answer, ChatMessageBNS.this);
                        }
                    }
                });
            }
        }.start();
    }

    /** Reads the server's answer to sending: sent with the server's id, or failed. */
    public void onResponseOfSendMessage(Context context, String entityResult) {
        // Starts as failed, so an answer without code 1, or one that can't be parsed, ends as
        // failed.
        int state = ChatMessageDto.STATE_FAILED;
        try {
            JSONObject json = new JSONObject(entityResult);
            if (json.optInt("code") == 1) {
                // getLong throws if msgid is missing, which leaves the state failed even when the
                // code is 1.
                data.setMsgId(json.getLong("msgid"));
                state = ChatMessageDto.STATE_SENT;
            }
        } catch (JSONException e) {
            // a broken answer counts as failed
        }
        data.setState(state);
        // Stored by local id; after a failed answer, the current msgId is written back unchanged.
        CometMessageDBUtil.getInstance(context).updateChatMessageSent(data.getId(),
                data.getMsgId(), state);
    }
}
