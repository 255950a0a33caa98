package com.zendeza.lite.model;

import unnamed.Exposed;

/**
 * Wraps one link; href is null until it is set or parsed.
 */
public class Url {

    @Exposed
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

}
