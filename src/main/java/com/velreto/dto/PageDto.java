/*
 * Base for paged server lists. The constructor reads page and pages, then calls the subclass's
 * readItem for each element of "list" in order, so items keep the server's order. Any missing key
 * or wrong type throws JSONException, and no page is built.
 */
package com.velreto.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list the server hands out in pages: its number, how many pages there are, and
 * its items.
 */
public abstract class PageDto<T> {
    private int page;
    private final int pages;
    private final List<T> list = new ArrayList<T>();

    /** Reads the server's answer {page, pages, list}; each item is read by readItem. */
    protected PageDto(JSONObject json) throws JSONException {
        page = json.getInt("page");
        pages = json.getInt("pages");
        JSONArray items = json.getJSONArray("list");
        for (int i = 0; i < items.length(); i++) {
            // readItem runs inside the superclass constructor, before subclass fields are
            // initialized, so implementations must rely only on the JSON object they are given.
            list.add(readItem(items.getJSONObject(i)));
        }
    }

    protected abstract T readItem(JSONObject item) throws JSONException;

    /** An item of a page: when it happened, and whether the user has seen it. */
    public abstract static class Item {
        private final long dateLine;
        private boolean isNew;

        protected Item(JSONObject item) throws JSONException {
            // The server's value is in seconds; multiplying by 1000 gives milliseconds, e.g. 90
            // becomes 90000.
            dateLine = item.getLong("dateline") * 1000;
            // Only the exact value 1 counts as new; 0 or any other number reads as seen.
            isNew = item.getInt("isnew") == 1;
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

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPages() {
        return pages;
    }

    public List<T> getList() {
        return list;
    }
}
