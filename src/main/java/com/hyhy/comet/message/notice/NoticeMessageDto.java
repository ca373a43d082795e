/*
 * Holds a notice's stored fields: the receiving user and an HTML title and body, always with the
 * notice class so the notice is kept in the notice table. Only id and read change after
 * construction.
 */
package com.hyhy.comet.message.notice;

import com.hyhy.comet.message.MessageDto;

/**
 * A notice to the user (uid); title and message are HTML.
 */
public class NoticeMessageDto extends MessageDto {
    private final int uid;
    private final String title;
    private final String message;

    public NoticeMessageDto(int id, int uid, String title, String message, long time,
            boolean read) {
        super(CLASS_NOTICE, id, time, read);
        this.uid = uid;
        this.title = title;
        this.message = message;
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
}
