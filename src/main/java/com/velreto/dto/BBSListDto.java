/*
 * Carries one page of threads plus paging data. The forum name and the list are fixed, while page
 * and pages can be changed after construction.
 */
package com.velreto.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a forum's thread list, with the forum's name and the page count.
 */
public class BBSListDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String forumName;
    private final List<BBSSectionDataDto> tList;
    private int page;
    private int pages;

    public BBSListDto(String forumName, List<BBSSectionDataDto> tList, int page, int pages) {
        this.forumName = forumName;
        this.tList = tList;
        this.page = page;
        this.pages = pages;
    }

    public String getForumName() {
        return forumName;
    }

    /**
     * Returns the list itself, so anything a caller adds or removes changes this page's contents.
     */
    public List<BBSSectionDataDto> gettList() {
        return tList;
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

    public void setPages(int pages) {
        this.pages = pages;
    }
}
