/*
 * Builds a whole special topic from one JSON object in a single pass: first the topic's own
 * fields, then each block, and inside each block each item, in the order the server lists them.
 * All reading uses opt methods, so missing keys give empty strings or 0 instead of exceptions, and
 * missing arrays give empty lists. Everything is Serializable, so the topic with all its blocks
 * and items can be stored or passed as one value. Only the lists' contents can change after
 * construction.
 */
package com.velreto.dto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A special topic (专题): a header picture and text, then blocks of items that open news (type
 * 0), forum threads (6) or web pages (8).
 */
public class SpecialTopicDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String title;
    private final String description;
    private final String picname;
    /**
     * Filled only by the constructor; getBlocklist returns this same list.
     */
    private final List<SpecialTopicBlock> blocklist = new ArrayList<SpecialTopicBlock>();

    public SpecialTopicDto(JSONObject o) {
        id = o.optString("id");
        title = o.optString("title");
        description = o.optString("description");
        picname = o.optString("picname");
        JSONArray blocks = o.optJSONArray("blocks");
        // Checking blocks for null in the loop condition means a topic without a "blocks" array
        // ends with an empty blocklist rather than throwing.
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            blocklist.add(new SpecialTopicBlock(blocks.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPicname() {
        return picname;
    }

    public List<SpecialTopicBlock> getBlocklist() {
        return blocklist;
    }

    /** A titled group of items. */
    public static class SpecialTopicBlock implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String nodeName;
        private final List<SpecialTopicItem> items = new ArrayList<SpecialTopicItem>();

        /**
         * Package-private, so blocks are only built while reading a topic. The block's name is
         * read from "name" and its entries from "items".
         */
        SpecialTopicBlock(JSONObject o) {
            nodeName = o.optString("name");
            JSONArray list = o.optJSONArray("items");
            // As with blocks, a missing "items" array leaves the block with no items.
            for (int i = 0; list != null && i < list.length(); i++) {
                items.add(new SpecialTopicItem(list.optJSONObject(i)));
            }
        }

        public String getStringNodeName() {
            return nodeName;
        }

        public List<SpecialTopicItem> getSpecialItemList() {
            return items;
        }
    }

    /** One entry: a news article, a forum thread or a web page. */
    public static class SpecialTopicItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int type;
        private final String channelid;
        private final String channelname;
        private final String aid;
        private final String url;
        private final String litpic;
        private final String title;
        private final String description;

        /**
         * A missing "type" becomes 0, which reads the same as the news type.
         */
        SpecialTopicItem(JSONObject o) {
            type = o.optInt("type");
            channelid = o.optString("channelid");
            channelname = o.optString("channelname");
            aid = o.optString("aid");
            url = o.optString("url");
            litpic = o.optString("litpic");
            title = o.optString("title");
            description = o.optString("description");
        }

        /** 0 news, 6 forum thread, 8 web page. */
        public int getType() {
            return type;
        }

        public String getChannelid() {
            return channelid;
        }

        public String getChannelname() {
            return channelname;
        }

        /** The article's id or the thread's tid. */
        public String getAid() {
            return aid;
        }

        public String getUrl() {
            return url;
        }

        public String getLitpic() {
            return litpic;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
