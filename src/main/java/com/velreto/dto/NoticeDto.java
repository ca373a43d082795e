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

    public static class Notice {
        private final String author;
        private final String title;
        private final long dateLine;
        private boolean isNew;

        Notice(JSONObject item) throws JSONException {
            author = item.getString("author");
            title = item.getString("note");
            dateLine = item.getLong("dateline") * 1000;
            isNew = item.getInt("isnew") == 1;
        }

        public String getAuthor() {
            return author;
        }

        /** HTML. */
        public String getTitle() {
            return title;
        }

        /** Milliseconds. */
        public long getDateLine() {
            return dateLine;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }
    }
}
