/*
 * A chat message whose content is plain text: it sends the text as the content parameter and fills
 * a text row.
 */
package com.hyhy.comet.message.chat;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.hyhy.comet.util.CometHttpListener;

import java.util.HashMap;
import java.util.Map;

public class ChatTextMessageBNS extends ChatMessageBNS {

    public ChatTextMessageBNS(ChatTextMessageDto data) {
        super(data);
    }

    public static class TextViewHolder extends ChatViewHolder {
        public TextView tvText;
    }

    @Override
    public void sendMessage(Context context, CometHttpListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        // Only content is added here; send adds from, to and type.
        params.put("content", ((ChatTextMessageDto) data).getContent());
        send(context, listener, params);
    }

    @Override
    protected void bindContent(Activity context, ChatViewHolder holder) {
        // A holder of any other kind is left as is, so in that case only the shared views are
        // filled.
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).tvText.setText(((ChatTextMessageDto) data).getContent());
        }
    }
}
