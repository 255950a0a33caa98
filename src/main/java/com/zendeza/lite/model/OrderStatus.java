/*
 * Data holder pairing a device id with a list of order status strings, exposed through read-only
 * getters.
 */
package com.zendeza.lite.model;

import java.util.List;

public class OrderStatus {

    private String deviceId;
    private List<String> ordersStatus;

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getOrdersStatus() {
        return ordersStatus;
    }
}
