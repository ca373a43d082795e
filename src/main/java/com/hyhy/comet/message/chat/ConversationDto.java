/*
 * A row of the conversation list: the other user, the last message's summary and time, and an
 * unread count. It is built either from a stored conversation row or from a single new chat
 * message. Equality and hash use only the two user ids, so a collection can find and replace the
 * entry for a pair when a newer message arrives.
 */
package com.hyhy.comet.message.chat;

import java.io.Serializable;

/**
 * The user's chat with one other user: the last message and how many are unread. Two are equal
 * when they are between the same two users.
 */
public class ConversationDto implements Serializable {
    private final int myId;
    private final int targetId;
    private final String targetName;
    private final String imgUrl;
    private final String message;
    private final long time;
    /**
     * The only mutable field, so a list entry's count can be raised or cleared in place without
     * rebuilding the entry.
     */
    private int unread;

    /** id is a row id; conversations are kept by their two users, so it isn't needed. */
    public ConversationDto(int id, int myId, int targetId, String targetName, String imgUrl,
            String message, long time, int unread) {
        this.myId = myId;
        this.targetId = targetId;
        this.targetName = targetName;
        this.imgUrl = imgUrl;
        this.message = message;
        this.time = time;
        this.unread = unread;
    }

    /** The conversation a new message makes: that message, unread when received and not read. */
    public static ConversationDto getConversationFromMessage(ChatMessageBNS message) {
        ChatMessageDto data = message.getData();
        // The same rule the store uses when updating a conversation: only a received, unread
        // message counts, giving 1; anything sent gives 0.
        boolean unread = data.getState() == ChatMessageDto.STATE_RECEIVED && !data.isRead();
        // -1 is passed as the id, which the constructor ignores.
        return new ConversationDto(-1, data.getMyId(), data.getTargetId(), data.getTargetName(),
                data.getTargetImageUrl(), data.getSummary(), data.getTime(), unread ? 1 : 0);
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

    public String getImgUrl() {
        return imgUrl;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    @Override
    public boolean equals(Object o) {
        // Target name, message and time are ignored, so two snapshots of one conversation taken at
        // different times are equal.
        return o instanceof ConversationDto && ((ConversationDto) o).myId == myId
                && ((ConversationDto) o).targetId == targetId;
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the ids; for example, myId 2 and targetId 5 give 2 × 31 + 5
        // = 67.
        return myId * 31 + targetId;
    }
}
