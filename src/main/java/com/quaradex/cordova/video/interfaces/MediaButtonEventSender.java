/*
 * Marker type with no methods; VideoPlayer keeps registered instances in keyListeners.
 */
package com.quaradex.cordova.video.interfaces;

public interface MediaButtonEventSender {
}
