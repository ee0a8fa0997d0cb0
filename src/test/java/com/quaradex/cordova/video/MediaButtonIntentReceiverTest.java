/*
 * Sends media-button broadcasts carrying single key-down events to the app and checks which
 * keydown code each key brings to the page.
 */
package com.quaradex.cordova.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

import eu.evnotra.androidtv.AppTest;

public class MediaButtonIntentReceiverTest extends AppTest {

    private String press(int keyCode) {
        // setPackage limits the broadcast to this app's receivers.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.sendBroadcast(intent);
        idle();
        return lastUrl();
    }

    @Test
    public void mediaKeysReachThePageAsKeydowns() {
        assertEquals(keydown(1000), press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(keydown(1007), press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        // Two unrelated keys, the red key and volume up, are both expected to arrive as 183.
        assertEquals(keydown(183), press(KeyEvent.KEYCODE_PROG_RED));
        assertEquals(keydown(183), press(KeyEvent.KEYCODE_VOLUME_UP));
    }
}
