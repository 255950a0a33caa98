/*
 * Wraps a single href string exposed to Gson; Links uses it for each navigation entry.
 */
package com.zendeza.lite.model;

import com.google.gson.annotations.Expose;

public class Url {

    @Expose
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

}
