package com.quarenex.she;

/** Holds the handler that web messages from the page are passed to. */
public class WebCompatCallback {
    public Object messageHandler;
}
