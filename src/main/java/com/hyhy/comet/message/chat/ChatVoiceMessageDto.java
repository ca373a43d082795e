/*
 * A voice chat message holding its spoken length, the local file that the player and sender read,
 * and a remote address, all fixed after construction. Its conversation summary is a fixed label
 * rather than anything from the audio.
 */
package com.hyhy.comet.message.chat;

/**
 * A voice message: a Speex file here (filePath) and on the server (remoteUrl).
 */
public class ChatVoiceMessageDto extends ChatMessageDto {
    private final int speechTime;
    private final String filePath;
    private final String remoteUrl;

    /**
     * The parameter order differs from the text DTO, with read and remoteUrl before msgId, so
     * callers must match it exactly.
     */
    public ChatVoiceMessageDto(int myId, int targetId, String targetName, String targetImageUrl,
            int state, long time, int id, int speechTime, String filePath, boolean read,
            String remoteUrl, long msgId) {
        super(TYPE_VOICE, myId, targetId, targetName, targetImageUrl, state, time, id, msgId, read);
        this.speechTime = speechTime;
        this.filePath = filePath;
        this.remoteUrl = remoteUrl;
    }

    /** Seconds. */
    public int getSpeechTime() {
        return speechTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public String getSummary() {
        // A constant label shown in the conversation list in place of content.
        return "[语音]";
    }
}
