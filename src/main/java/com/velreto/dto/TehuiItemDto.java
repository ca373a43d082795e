/*
 * Immutable record of one special offer, built from values a caller has already extracted, since
 * the class reads no JSON itself. Everything but assignShare is kept as text exactly as passed,
 * null included.
 */
package com.velreto.dto;

import java.io.Serializable;

/**
 * One special offer (特惠) of the offers list; its article is read like a news article.
 */
public class TehuiItemDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String sectionid;
    private final String kind;
    private final String name;
    private final String imgurl;
    /**
     * The two youhui fields hold the offer's texts as given; nothing here splits or checks them.
     */
    private final String youhui_chang;
    private final String youhui_hong;
    private final int assignShare;

    /**
     * Arguments map to fields in declaration order. Six of the eight positional values are
     * Strings, so a swapped pair compiles without complaint.
     */
    public TehuiItemDto(String id, String sectionid, String kind, String name, String imgurl,
            String youhui_chang, String youhui_hong, int assignShare) {
        this.id = id;
        this.sectionid = sectionid;
        this.kind = kind;
        this.name = name;
        this.imgurl = imgurl;
        this.youhui_chang = youhui_chang;
        this.youhui_hong = youhui_hong;
        this.assignShare = assignShare;
    }

    public String getId() {
        return id;
    }

    public String getSectionid() {
        return sectionid;
    }

    /** The group it is listed under. */
    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getImgurl() {
        return imgurl;
    }

    /** Comma-separated fields, e.g. "1,5"; the list shows them as they are. */
    public String getYouhui_chang() {
        return youhui_chang;
    }

    public String getYouhui_hong() {
        return youhui_hong;
    }

    /** 1 when sharing it earns double credits. */
    public int getAssignShare() {
        return assignShare;
    }
}
