/*
 * Checks MainActivity's start and input through the bridge in AppTest. The launch page loads with
 * a wide viewport, and the video fragment's view lies under the web view. Mapped gamepad and
 * caption keys are consumed and sent to the page as keydown scripts, while other keys and key-ups
 * send nothing. A stick push is sent as one arrow key and the motion that follows is refused.
 */
package eu.evnotra.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTheLaunchPageOverThePlayer() {
        assertEquals("file:///android_asset/www/index.html", lastUrl());
        assertTrue(webView.getSettings().getUseWideViewPort());
        ViewGroup rlMain = activity.findViewById(R.id.rlMain);
        assertSame(activity.getFragmentManager().findFragmentById(R.id.videoFragment).getView(), rlMain.getChildAt(0));
        assertSame(webView, rlMain.getChildAt(1));
    }

    @Test
    public void gamepadAndCaptionKeysReachThePageAndAreClaimed() {
        // Pairs of Android key code and the keyCode the page receives; buttons A and X both give
        // 13.
        int[][] keys = {{KeyEvent.KEYCODE_BUTTON_Y, 8}, {KeyEvent.KEYCODE_BUTTON_A, 13},
                {KeyEvent.KEYCODE_BUTTON_X, 13}, {KeyEvent.KEYCODE_CAPTIONS, 1008}};
        for (int[] key : keys) {
            // Each key must be consumed and must leave exactly this script as the last loaded URL.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
            assertEquals(keydown(key[1]), lastUrl());
        }
    }

    @Test
    public void otherKeysAndKeyUpsSendNothing() {
        String before = lastUrl();
        // Its return value is not asserted; the test checks only that no script is loaded.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y)));
        assertEquals(before, lastUrl());
    }

    @Test
    public void aStickPushSendsOneArrowThenBlocksMotion() {
        // obtain(downTime, eventTime, action, x, y, metaState): x=1, y=0 is a push to the right,
        // which gives keydown(39).
        assertTrue(webView.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0)));
        assertEquals(keydown(39), lastUrl());
        // The upward push that follows is refused, and the last URL is still keydown(39), so no
        // second arrow went out.
        assertFalse(webView.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0)));
        assertEquals(keydown(39), lastUrl());
    }
}
