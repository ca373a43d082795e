/*
 * Holds a region as a mutable key and value pair, both null until the setters are called.
 */
package com.velreto.dto.shop;

/**
 * A city or an area of the delivery address: its region id and its name.
 */
public class RegionVal {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
