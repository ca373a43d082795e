/*
 * Builds unique paths for voice clips under a comet folder in the app's files directory and
 * deletes clips by the path each voice message holds. Deleting a list of messages removes only the
 * files of its voice messages.
 */
package com.hyhy.comet.util;

import android.content.Context;

import com.hyhy.comet.message.chat.ChatMessageBNS;
import com.hyhy.comet.message.chat.ChatVoiceMessageDto;

import java.io.File;
import java.util.List;

/**
 * The voice files of chat messages, kept in the app's own storage.
 */
public class CometMessageFile {

    /** A new file name for a voice message between the two users. */
    public static String getSpxFileName(Context context, int myId, int targetId) {
        File dir = new File(context.getFilesDir(), "comet");
        dir.mkdirs();
        // System.nanoTime keeps two names for the same pair distinct. For example, myId 5 and
        // targetId 9 give names like 5_9_123456789.spx and 5_9_123457012.spx.
        return new File(dir, myId + "_" + targetId + "_" + System.nanoTime() + ".spx").getPath();
    }

    /** Deletes the voice files of the messages; the list may be null. */
    public static void deleteFile(List<ChatMessageBNS> messages) {
        if (messages == null) {
            return;
        }
        for (ChatMessageBNS message : messages) {
            // The instanceof test skips non-voice messages and also messages whose data is null.
            if (message.getData() instanceof ChatVoiceMessageDto) {
                deleteFile(((ChatVoiceMessageDto) message.getData()).getFilePath());
            }
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
