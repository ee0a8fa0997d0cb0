/*
 * Receives media-button broadcasts, maps the key in EXTRA_KEY_EVENT to a numeric code and forwards
 * it to every MediaButtonEventListener in a static list shared by all receiver instances. While
 * handling each event the receiver registers itself with VideoPlayer through addKeyListener and
 * removes itself afterwards. The listed media keys and the captions key map to codes 1000 to 1008,
 * the four coloured program keys pass their Android key codes through, and other keys send
 * nothing. Once a key event is present, an ordered broadcast is aborted.
 */
package com.quaradex.cordova.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.quaradex.cordova.video.interfaces.MediaButtonEventListener;
import com.quaradex.cordova.video.interfaces.MediaButtonEventSender;
import com.quaradex.cordova.video.plugin.VideoPlayer;

import java.util.ArrayList;

public class MediaButtonIntentReceiver extends BroadcastReceiver implements MediaButtonEventSender  {
    private static final String TAG = "MediaButtonIntent";
    /**
     * Static and unsynchronised; a listener added twice is notified twice, and removeListener
     * removes one occurrence per call.
     */
    static ArrayList<MediaButtonEventListener> listeners = new ArrayList<MediaButtonEventListener>();

    /** Adds listener to listen for media button presses. */
    public static void addListener(MediaButtonEventListener listener) {
        listeners.add(listener);
    }

    /** Removes listener from listening for media button presses. */
    public static void removeListener(MediaButtonEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Intents without a key event are ignored and, if ordered, not aborted.
        if (event!=null) {
            Log.d(TAG, "onReceive");
            VideoPlayer.addKeyListener(this);
            Log.d(TAG, "onReceive keycode: "+event.getKeyCode());
            // The event's action is not checked, so a press that delivers both a down and an up
            // event forwards its code twice.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PLAY_PAUSE");
                    sendKeyCode(1000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PLAY");
                    sendKeyCode(1001);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PAUSE");
                    sendKeyCode(1002);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_STOP");
                    sendKeyCode(1003);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_NEXT");
                    sendKeyCode(1004);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PREVIOUS");
                    sendKeyCode(1005);
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_REWIND");
                    sendKeyCode(1006);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_FAST_FORWARD");
                    sendKeyCode(1007);
                    break;
                // 1008 is the same value KeyCode sends for the captions key, so both paths report
                // the key identically.
                case KeyEvent.KEYCODE_CAPTIONS:
                    Log.d(TAG, "BUTTON KEYCODE_CC");
                    sendKeyCode(1008);
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_RED");
                    // Each of the four coloured keys forwards its Android key code unchanged.
                    sendKeyCode(KeyEvent.KEYCODE_PROG_RED); // 183
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_GREEN");
                    sendKeyCode(KeyEvent.KEYCODE_PROG_GREEN); // 184
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_YELLOW");
                    sendKeyCode(KeyEvent.KEYCODE_PROG_YELLOW); // 185
                    break;
                case KeyEvent.KEYCODE_PROG_BLUE:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_BLUE");
                    sendKeyCode(KeyEvent.KEYCODE_PROG_BLUE); // 186
                    break;
                // Unlisted keys send nothing but still reach the abort below.
                default:
                    break;
            }
            VideoPlayer.removeKeyListener(this);
            // The abort is attempted only for ordered broadcasts, because only those can be
            // stopped from reaching lower-priority receivers.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    public void sendKeyCode(final int keyCode) {
        // The live list is iterated, so a listener must not add or remove listeners inside
        // sendKeyCode; with none registered nothing happens.
        for (MediaButtonEventListener listener : listeners) {
            listener.sendKeyCode(keyCode);
        }
    }
}
