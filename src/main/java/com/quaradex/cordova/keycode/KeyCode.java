/*
 * Turns gamepad buttons, the captions key and joystick-style motion on the Cordova web view into
 * synthetic keydown events dispatched inside the page's JavaScript. initialize registers this
 * plugin as both the key listener and the generic-motion listener of the web view, and onDestroy
 * detaches both. Key events can also arrive through onMessage under the "keycode-plugin" id and
 * then take the same onKey path. Motion goes through sendMotionKeyCode, which sets a shared
 * volatile flag that makes onGenericMotion ignore further motion until a timer clears it.
 */
package com.quaradex.cordova.keycode;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class KeyCode extends CordovaPlugin implements View.OnKeyListener, View.OnGenericMotionListener {

  private static final String TAG = "KeyCode";
  /**
   * True during the cooldown after a motion-triggered key; volatile because the timer thread
   * clears it while the UI thread reads it.
   */
  private volatile boolean motionBlockEnabled = false;
  /**
   * Cooldown in milliseconds passed to Timer.schedule; with 100, a move at t=0 sends one arrow key
   * and motion events before about t=100ms are dropped.
   */
  private int motionThreshold = 100;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(TAG, " initialize");
    webView.getView().setOnGenericMotionListener(this);
    webView.getView().setOnKeyListener(this);
  }

  @Override
  public Object onMessage(String id, Object data) {
    // Only KeyEvent payloads with this exact id are handled here, and onKey's consumed flag is
    // returned; any other message goes to the superclass.
    if (data instanceof KeyEvent && id.equals("keycode-plugin")) {
      KeyEvent event = (KeyEvent) data;
      return onKey(webView.getView(), event.getKeyCode(), event);
    }
    return super.onMessage(id, data);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaching both listeners stops the view from calling into this plugin once it is destroyed.
    webView.getView().setOnGenericMotionListener(null);
    webView.getView().setOnKeyListener(null);
  }

  public void sendKeyCode(final int keyCode) {
    // The javascript: URL creates a generic event, initialises it as a bubbling, cancelable
    // keydown, sets keyCode and which as quoted strings and dispatches it on document.body, so
    // page handlers see, for example, keyCode '13' for enter.
    String javascriptCommand = "javascript: var event=document.createEvent(\"Events\"); event.initEvent(\"keydown\",true,true); event.keyCode='"+keyCode+"'; event.which='"+keyCode+"'; document.body.dispatchEvent(event);";
    Log.i(TAG, javascriptCommand);
    webView.loadUrl(javascriptCommand);
  }

  public void sendMotionKeyCode(final int keyCode){
    // The flag is set before the key is sent, so motion events arriving meanwhile are already
    // dropped.
    this.motionBlockEnabled = true;
    sendKeyCode(keyCode);
    // A new Timer is created per motion event and cancelled once it has run, which ends its
    // thread; the flag is cleared on the timer thread, not on the UI thread.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        motionBlockEnabled = false;
        timer.cancel();
      }
    }, this.motionThreshold);
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event){
    boolean consume = false;
    // Anything but ACTION_DOWN returns false unsent; auto-repeat events are also ACTION_DOWN, so
    // holding a button sends repeated keydowns.
    if (event.getAction() != KeyEvent.ACTION_DOWN) {
      return consume;
    }
    // Keys not listed keep consume false, so the view still handles them normally.
    switch(keyCode){
      case KeyEvent.KEYCODE_BUTTON_Y:
        Log.d(TAG, "onKey: KEYCODE_Y");
        consume = true;
        sendKeyCode(8);//backspace
        break;
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_X:
        Log.d(TAG, "onKey: KEYCODE_X/KEYCODE_A");
        consume = true;
        sendKeyCode(13);//enter
        break;
        case KeyEvent.KEYCODE_CAPTIONS:
        Log.d(TAG, "onKey: KEYCODE_CAPTIONS");
        consume = true;
        sendKeyCode(1008);//custom for captions
        break;
    }
    return consume;
  }

  @Override
  public boolean onGenericMotion(View v, MotionEvent event){
    boolean consume = false;
    // During the cooldown events are not consumed and nothing is sent.
    if(this.motionBlockEnabled){
      return consume;
    }
    switch (event.getAction()){
      case MotionEvent.ACTION_MOVE:
        // The int casts truncate toward zero, so 0.7 counts as 0; only a purely horizontal or
        // vertical reading matches a branch, and a diagonal such as x=1, y=1 matches none and is
        // not consumed.
        int xPosition = (int) event.getRawX();
        int yPosition = (int) event.getRawY();
        if(xPosition > 0 && yPosition == 0){
          Log.d(TAG, "onGenericMotion: right");
          consume = true;
          sendMotionKeyCode(39);//right arrow
        }
        else if(xPosition < 0 && yPosition == 0){
          Log.d(TAG, "onGenericMotion: left");
          consume = true;
          sendMotionKeyCode(37);//left arrow
        }
        else if(xPosition == 0 && yPosition > 0){
          Log.d(TAG, "onGenericMotion: down");
          consume = true;
          sendMotionKeyCode(40);//down arrow
        }
        else if(xPosition == 0 && yPosition < 0){
          Log.d(TAG, "onGenericMotion: up");
          consume = true;
          sendMotionKeyCode(38);//up arrow
        }
        // Actions other than ACTION_MOVE fall out of the switch and return false.
        break;

      } // end of switch
    return consume;
  }
}
