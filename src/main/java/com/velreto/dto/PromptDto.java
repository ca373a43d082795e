/*
 * Reads a page of prompts through PageDto, which calls readItem for each list element. Each
 * resulting Prompt names the thread, the page of it where the event happened, and the user who
 * caused it.
 */
package com.velreto.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the user's prompts: what other users did with the user's threads.
 */
public class PromptDto extends PageDto<PromptDto.Prompt> {

    public PromptDto(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected Prompt readItem(JSONObject item) throws JSONException {
        return new Prompt(item);
    }

    public static class Prompt extends Item {
        private final int tid;
        private final int page;
        private final String eventAvatar;
        private final String eventUname;
        private final String eventTitle;
        private final String eventSubject;

        /**
         * Keys are read strictly, so a missing tid, page or text field throws JSONException and
         * the whole page fails.
         */
        Prompt(JSONObject item) throws JSONException {
            super(item);
            tid = item.getInt("tid");
            page = item.getInt("page");
            eventAvatar = item.getString("avatar");
            // The acting user's name comes from the "author" key and the avatar from "avatar"; the
            // event fields only rename them.
            eventUname = item.getString("author");
            eventTitle = item.getString("title");
            eventSubject = item.getString("subject");
        }

        /** The thread the prompt is about. */
        public int getTid() {
            return tid;
        }

        /** The page of the thread the event is on. */
        public int getPage() {
            return page;
        }

        public String getEventAvatar() {
            return eventAvatar;
        }

        public String getEventUname() {
            return eventUname;
        }

        public String getEventTitle() {
            return eventTitle;
        }

        public String getEventSubject() {
            return eventSubject;
        }
    }
}
