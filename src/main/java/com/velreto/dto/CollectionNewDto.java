/*
 * Immutable holder of an article's description and picture address, both set once by the
 * constructor and only read afterwards; nothing is checked, so either may be null.
 */
package com.velreto.dto;

/**
 * The summary of an article that the server sends when it is kept as a favourite.
 */
public class CollectionNewDto {
    private final String description;
    private final String url;

    public CollectionNewDto(String description, String url) {
        this.description = description;
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    /** The article's picture. */
    public String getUrl() {
        return url;
    }
}
