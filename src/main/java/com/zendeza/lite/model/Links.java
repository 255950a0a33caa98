/*
 * Holds four navigation links (self, next, last and first), each a Url wrapping an href; every
 * field is marked @Expose for Gson and has a plain getter and setter.
 */
package com.zendeza.lite.model;

import com.google.gson.annotations.Expose;

public class Links {


    @Expose
    private Url self;
    @Expose
    private Url next;
    @Expose
    private Url last;
    @Expose
    private Url first;

    public Url getSelf() {
        return self;
    }

    public void setSelf(Url self) {
        this.self = self;
    }

    public Url getNext() {
        return next;
    }

    public void setNext(Url next) {
        this.next = next;
    }

    public Url getLast() {
        return last;
    }

    public void setLast(Url last) {
        this.last = last;
    }

    public Url getFirst() {
        return first;
    }

    public void setFirst(Url first) {
        this.first = first;
    }

}
