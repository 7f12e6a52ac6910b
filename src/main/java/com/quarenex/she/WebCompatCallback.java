package com.quarenex.she;

import com.getcapacitor.MessageHandler;

/** Holds the handler that web messages from the page are passed to. */
public class WebCompatCallback {
    public MessageHandler messageHandler;
}
