/*
 * Groups prizes under one node name. The name is fixed at construction, and the prize list starts
 * empty, to be filled through the list that getArticleList returns. Each prize is immutable, and
 * every prize value except id and assignShare is kept as the text the caller passed.
 */
package com.velreto.dto;

import java.util.ArrayList;

/**
 * A group of prizes that coins can be exchanged for, as the wallet server lists it.
 */
public class DuijiangGroupDto {
    private final String nodeName;
    /**
     * Created empty and never replaced. getArticleList hands out this same list, so adding to it
     * adds to the group, and nothing limits its size or rejects duplicates.
     */
    private final ArrayList<DuijiangListDto> articleList = new ArrayList<DuijiangListDto>();

    public DuijiangGroupDto(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public ArrayList<DuijiangListDto> getArticleList() {
        return articleList;
    }

    /** One prize: its article, the coins it costs, what it is worth and how many are left. */
    public static class DuijiangListDto {
        private final int id;
        private final String typeid;
        private final String title;
        private final String pic;
        /**
         * Score, worth and number stay text, so a caller doing arithmetic must parse them and
         * handle non-numeric text itself.
         */
        private final String score;
        private final String worth;
        private final String number;
        private final int assignShare;

        public DuijiangListDto(int id, String typeid, String title, String pic, String score,
                String worth, String number, int assignShare) {
            this.id = id;
            this.typeid = typeid;
            this.title = title;
            this.pic = pic;
            this.score = score;
            this.worth = worth;
            this.number = number;
            this.assignShare = assignShare;
        }

        public int getId() {
            return id;
        }

        public String getTypeid() {
            return typeid;
        }

        public String getTitle() {
            return title;
        }

        public String getPic() {
            return pic;
        }

        /** The coins it costs. */
        public String getScore() {
            return score;
        }

        /** What it is worth, in yuan. */
        public String getWorth() {
            return worth;
        }

        /** How many are left. */
        public String getNumber() {
            return number;
        }

        /** 1 when sharing it earns double credits. */
        public int getAssignShare() {
            return assignShare;
        }
    }
}
