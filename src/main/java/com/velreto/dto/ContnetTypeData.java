/*
 * Mutable bean naming the article a content screen should load. Its fields stay null and 0 until
 * set, so a contentType left unset reads as 0, the same as the first article opened.
 */
package com.velreto.dto;

/**
 * Which article a content screen is to show: its id, its section and how it was reached
 * (0 the first one opened, 1 the next, 2 the previous).
 */
public class ContnetTypeData {
    private String id;
    private String sectionId;
    private int contentType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
