/*
 * Immutable record of one subscribed channel; every value is given to the constructor and only
 * read afterwards. Ids and the type code are kept as unchecked text, so null or empty values pass
 * straight through.
 */
package com.velreto.dto;

/**
 * A channel the user subscribed to, as the channel picker lists it.
 */
public class DataTypeDto {
    private final String id;
    private final String sectionid;
    private final String type;
    private final String pic;
    private final String name;
    private final String url;

    /**
     * Arguments are stored in the order given, so swapping id and sectionid silently produces a
     * wrong record.
     */
    public DataTypeDto(String id, String sectionid, String type, String pic, String name,
            String url) {
        this.id = id;
        this.sectionid = sectionid;
        this.type = type;
        this.pic = pic;
        this.name = name;
        this.url = url;
    }

    /** The subscription's number (numeric text). */
    public String getId() {
        return id;
    }

    public String getSectionid() {
        return sectionid;
    }

    /** The channel type code. */
    public String getType() {
        return type;
    }

    public String getPic() {
        return pic;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
