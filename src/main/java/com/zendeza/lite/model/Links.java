package com.zendeza.lite.model;

import unnamed.Exposed;

/**
 * Paging links for the current, next, last and first pages, each held as a Url wrapping an href.
 */
public class Links {


    @Exposed
    private Url self;
    @Exposed
    private Url next;
    @Exposed
    private Url last;
    @Exposed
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
