/*
 * A text chat message whose content is also its conversation summary, so the conversation list
 * shows the latest text as it is.
 */
package com.hyhy.comet.message.chat;

public class ChatTextMessageDto extends ChatMessageDto {
    private final String content;

    public ChatTextMessageDto(int myId, int targetId, String targetName, String targetImageUrl,
            int state, long time, int id, String content, long msgId, boolean read) {
        super(TYPE_TEXT, myId, targetId, targetName, targetImageUrl, state, time, id, msgId, read);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getSummary() {
        return content;
    }
}
