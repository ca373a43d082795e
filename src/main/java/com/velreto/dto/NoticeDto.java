/*
 * Reads a page of notices by letting PageDto walk the list and call readItem, which builds one
 * Notice per item; a missing key makes the constructor throw JSONException.
 */
package com.velreto.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the user's notices on the forum.
 */
public class NoticeDto extends PageDto<NoticeDto.Notice> {

    public NoticeDto(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected Notice readItem(JSONObject item) throws JSONException {
        return new Notice(item);
    }

    public static class Notice extends Item {
        private final String author;
        private final String title;

        Notice(JSONObject item) throws JSONException {
            super(item);
            author = item.getString("author");
            // The title comes from the "note" key, not "title"; getString throws when either it or
            // "author" is absent.
            title = item.getString("note");
        }

        public String getAuthor() {
            return author;
        }

        /** HTML. */
        public String getTitle() {
            return title;
        }
    }
}
