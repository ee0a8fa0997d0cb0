/*
 * Callback contract for player events, each an event name plus a string value.
 */
package com.quaradex.cordova.video.interfaces;

public interface VideoEventListener {
    void sendEvent(String event, String value);
}
