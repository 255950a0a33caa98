/*
 * Enumerates three size filter options, each carrying a display label that getValue returns.
 */
package com.zendeza.lite.model.utils;

public enum FilterBySize {

    FILTER_BY_SIZE_SMALL("Small"),
    FILTER_BY_SIZE_MEDIUM("Medium"),
    FILTER_BY_SIZE_LARGE("Large");

    String value;

    FilterBySize(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
