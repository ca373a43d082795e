/*
 * Pairs a list of parsed posts with its forum name so both can be returned together; it keeps the
 * list it is given, not a copy.
 */
package com.velreto.dto;

import java.util.List;

/**
 * The first page of a thread's posts with the name of its forum.
 */
public class BBSContentDtoWithForumName {
    private final List<BBSContent> list;
    private final String forumName;

    public BBSContentDtoWithForumName(List<BBSContent> list, String forumName) {
        this.list = list;
        this.forumName = forumName;
    }

    public List<BBSContent> getList() {
        return list;
    }

    public String getForumName() {
        return forumName;
    }
}
