/*
 * Three setters fill private string fields; nothing in the class reads them back, and any field
 * that is never set stays null.
 */
package com.zendeza.lite.model;

/**
 * The device configuration that ApiRequests.configurationRequest posts as JSON.
 */
public class ConfigurationData {

    private String appVersion;
    private String deviceToken;
    private String storeId;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
