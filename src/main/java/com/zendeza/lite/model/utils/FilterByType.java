/*
 * Enumerates six frame type filter options; each constant stores a display label, such as "Half
 * Rim", that getValue returns unchanged.
 */
package com.zendeza.lite.model.utils;

public enum FilterByType {

    FILTER_BY_TYPE_FULL_RIM("Full Rim"),
    FILTER_BY_TYPE_HALF_RIM("Half Rim"),
    FILTER_BY_TYPE_RIMLESS("Rimless"),
    FILTER_BY_TYPE_AVIATOR("Aviator"),
    FILTER_BY_TYPE_WAYFARER("Wayfarer"),
    FILTER_BY_TYPE_ROUND("Round");

    String value;

    FilterByType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
