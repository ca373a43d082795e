/*
 * Holds one channel's id, type code, picture, name and address as strings. The empty constructor
 * leaves every field null and there are no setters, so only the five-argument constructor yields a
 * filled channel.
 */
package com.velreto.dto;

import java.io.Serializable;

/**
 * A news channel as the server lists it and the channel table keeps it.
 */
public class ChannelDataDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sectionId;
    private String type;
    private String imgPic;
    private String name;
    private String url;

    public ChannelDataDto() {
    }

    public ChannelDataDto(String sectionId, String type, String imgPic, String name, String url) {
        this.sectionId = sectionId;
        this.type = type;
        this.imgPic = imgPic;
        this.name = name;
        this.url = url;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getType() {
        return type;
    }

    public String getImgPic() {
        return imgPic;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** The channel's type code, as the screens that open a channel pass it on. */
    public String getSectionType() {
        return type;
    }
}
