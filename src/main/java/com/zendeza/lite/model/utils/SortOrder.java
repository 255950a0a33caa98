/*
 * ProductRequest.setSort sorts descending for SORT_ORDER_DESCENDING and ascending otherwise.
 */
package com.zendeza.lite.model.utils;

public enum SortOrder {

    SORT_ORDER_ASCENDING,
    SORT_ORDER_DESCENDING
}
