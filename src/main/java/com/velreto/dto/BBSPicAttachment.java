/*
 * Holds the two address strings of one picture, which the post and thread parsers fill from an
 * attachment's small and big keys; neither changes afterwards.
 */
package com.velreto.dto;

import java.io.Serializable;

/**
 * A picture attached to a forum post: its thumbnail and its full-size address.
 */
public class BBSPicAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String small;
    private final String big;

    public BBSPicAttachment(String small, String big) {
        this.small = small;
        this.big = big;
    }

    public String getSmall() {
        return small;
    }

    public String getBig() {
        return big;
    }
}
