/*
 * Picks the behaviour class for a chat DTO by its runtime class; every DTO that is not voice is
 * cast to text, so it must be a ChatTextMessageDto.
 */
package com.hyhy.comet.message.chat;

public class ChatMessageBNSFactory {

    /** The message for the data: a voice message for voice data, a text message else. */
    public static ChatMessageBNS createChatMessageBNS(ChatMessageDto data) {
        if (data instanceof ChatVoiceMessageDto) {
            return new ChatVoiceMessageBNS((ChatVoiceMessageDto) data);
        }
        return new ChatTextMessageBNS((ChatTextMessageDto) data);
    }
}
