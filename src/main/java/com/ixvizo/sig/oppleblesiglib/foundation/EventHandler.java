/*
 * Receives stack events, each typed by a string, through one callback.
 */
package com.ixvizo.sig.oppleblesiglib.foundation;

public interface EventHandler {
    void onEventHandle(Event<String> event);
}
