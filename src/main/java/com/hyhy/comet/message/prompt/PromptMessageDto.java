/*
 * Holds a prompt's stored fields: the receiving user, the title and text, the name and avatar of
 * the user who caused it, and the url of its page. The class is always prompt, so the prompt is
 * kept in the prompt table. Only id and read change after construction. The store writes each
 * field to its own column and reads them back in the constructor's order.
 */
package com.hyhy.comet.message.prompt;

import com.hyhy.comet.message.MessageDto;

/**
 * A prompt to the user (uid) about something another user did (a reply, a mention), with the
 * address of the page it is about.
 */
public class PromptMessageDto extends MessageDto {
    private final int uid;
    private final String title;
    private final String message;
    private final String eventUserName;
    private final String eventAvatar;
    /**
     * Parsed as a Uri and opened by PromptMessageBNS.
     */
    private final String url;

    public PromptMessageDto(int id, int uid, String title, String message, String eventUserName,
            String eventAvatar, String url, long time, boolean read) {
        super(CLASS_PROMPT, id, time, read);
        this.uid = uid;
        this.title = title;
        this.message = message;
        this.eventUserName = eventUserName;
        this.eventAvatar = eventAvatar;
        this.url = url;
    }

    public int getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getEventUserName() {
        return eventUserName;
    }

    public String getEventAvatar() {
        return eventAvatar;
    }

    public String getUrl() {
        return url;
    }
}
