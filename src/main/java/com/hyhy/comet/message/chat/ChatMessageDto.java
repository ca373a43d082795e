/*
 * Holds the chat fields that text and voice messages share, always with the chat class. The
 * subclass fixes type, and the store uses it to decide how to read the row back. state and msgId
 * change as an outgoing message goes through sending, failed and sent.
 */
package com.hyhy.comet.message.chat;

import com.hyhy.comet.message.MessageDto;

/**
 * A chat message between the user (myId) and another user (targetId), sent or received.
 */
public abstract class ChatMessageDto extends MessageDto {
    /**
     * Stored in the type column; when reading rows back, any value other than voice is built as
     * text.
     */
    public static final int TYPE_TEXT = 1, TYPE_VOICE = 2;
    /** Received; being sent; sending failed; sent. */
    public static final int STATE_RECEIVED = 0, STATE_SENDING = 1, STATE_FAILED = 2, STATE_SENT = 3;

    private final int type;
    /**
     * The local user's side; stored chat rows and conversations are keyed by myId and targetId.
     */
    private final int myId;
    private final int targetId;
    private final String targetName;
    private final String targetImageUrl;
    /**
     * Received messages stay at STATE_RECEIVED. Outgoing ones move from SENDING to SENT or FAILED,
     * and a resend returns them to SENDING.
     */
    private int state;
    private long msgId;

    protected ChatMessageDto(int type, int myId, int targetId, String targetName,
            String targetImageUrl, int state, long time, int id, long msgId, boolean read) {
        super(CLASS_CHAT, id, time, read);
        this.type = type;
        this.myId = myId;
        this.targetId = targetId;
        this.targetName = targetName;
        this.targetImageUrl = targetImageUrl;
        this.state = state;
        this.msgId = msgId;
    }

    /** The text a conversation row shows for this message. */
    public abstract String getSummary();

    public int getType() {
        return type;
    }

    public int getMyId() {
        return myId;
    }

    public int getTargetId() {
        return targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetImageUrl() {
        return targetImageUrl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The server's id of the message; -1 until the server has it. */
    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
