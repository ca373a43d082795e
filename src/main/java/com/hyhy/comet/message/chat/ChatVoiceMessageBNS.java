/*
 * A chat message that holds a recorded voice file. sendMessage reads the whole file and
 * Base64-encodes it into the voice parameter next to its length, then hands it to send.
 * bindContent shows the length and an unheard marker, and plays the file on tap. One static player
 * serves all voice messages, so starting one stops whichever was playing.
 */
package com.hyhy.comet.message.chat;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hyhy.comet.util.CometHttpListener;
import com.hyhy.speex.SpeexPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChatVoiceMessageBNS extends ChatMessageBNS {
    /**
     * Shared by all instances and replaced on each play; null until the first play.
     */
    private static SpeexPlayer player;

    public ChatVoiceMessageBNS(ChatVoiceMessageDto data) {
        super(data);
    }

    public static class VoiceViewHolder extends ChatViewHolder {
        public Button btnVoice;
        public TextView tvSpeechTime;
        public View viewUnread;
    }

    /** Whether a voice message is playing now. */
    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Sends the voice file with its length. */
    @Override
    public void sendMessage(Context context, CometHttpListener listener) {
        ChatVoiceMessageDto voice = (ChatVoiceMessageDto) data;
        Map<String, String> params = new HashMap<String, String>();
        params.put("speechtime", String.valueOf(voice.getSpeechTime()));
        try {
            File file = new File(voice.getFilePath());
            // The whole file is read into memory, with its length cast to int.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                // read may return fewer bytes than asked for, so the loop runs until the buffer is
                // full.
                for (int n = 0; n < bytes.length; ) {
                    n += in.read(bytes, n, bytes.length - n);
                }
            } finally {
                in.close();
            }
            // NO_WRAP keeps the encoding on one line, with no line breaks.
            params.put("voice", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            // After a read error the message is still sent, with an empty voice value.
            params.put("voice", "");
        }
        send(context, listener, params);
    }

    @Override
    protected void bindContent(final Activity context, ChatViewHolder holder) {
        if (!(holder instanceof VoiceViewHolder)) {
            return;
        }
        final VoiceViewHolder voiceHolder = (VoiceViewHolder) holder;
        // Shown as whole seconds followed by two single quotes, for example 7''.
        voiceHolder.tvSpeechTime.setText(((ChatVoiceMessageDto) data).getSpeechTime() + "''");
        voiceHolder.viewUnread.setVisibility(isUnheard() ? View.VISIBLE : View.GONE);
        voiceHolder.btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(context);
                // The view is hidden directly as well as through the stored flag, since the row is
                // not rebound after playing.
                voiceHolder.viewUnread.setVisibility(View.GONE);
            }
        });
    }

    /** A received voice message counts as read once it was played. */
    private boolean isUnheard() {
        // Messages the user sent never count as unheard.
        return data.getState() == ChatMessageDto.STATE_RECEIVED && !data.isRead();
    }

    /** Plays the message, stopping any other one. */
    private void play(Context context) {
        if (player != null) {
            // The previous player is stopped before it is replaced, so only one message plays at a
            // time.
            player.stopPlay();
        }
        // Marks the message read in the DTO and in the stored row before playback starts.
        if (isUnheard()) {
            hasRead(context);
        }
        player = new SpeexPlayer(((ChatVoiceMessageDto) data).getFilePath());
        player.startPlay();
    }
}
