/*
 * Callback contract that receives one integer media button key code.
 */
package com.quaradex.cordova.video.interfaces;

public interface MediaButtonEventListener {
    void sendKeyCode(int key);
}
