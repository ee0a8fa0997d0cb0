/*
 * Cordova plugin that connects JavaScript calls to registered native video players and sends
 * player events and media button presses back to the page. Players add themselves through the
 * static addListener. execute matches the action name against a fixed set and calls the matching
 * method on each registered player: state-changing commands are posted to the hosting activity's
 * UI thread, while queries run on the calling thread and answer through the callback. Outgoing
 * events and key presses reach the page as javascript: URLs loaded into the web view. initialize
 * and onDestroy add and remove this plugin as a listener and register or unregister the media
 * button receiver.
 */
package com.quaradex.cordova.video.plugin;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.quaradex.cordova.video.MediaButtonIntentReceiver;
import com.quaradex.cordova.video.VideoFragment;
import com.quaradex.cordova.video.interfaces.MediaButtonEventListener;
import com.quaradex.cordova.video.interfaces.MediaButtonEventSender;
import com.quaradex.cordova.video.interfaces.VideoEventListener;
import com.quaradex.cordova.video.interfaces.VideoEventSender;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlayer extends CordovaPlugin implements VideoEventListener, MediaButtonEventListener {

    private static final String TAG = "VideoPlayerPlugin";
    /**
     * Players that receive commands; static, so every plugin instance shares the same list. Adding
     * the same player twice makes it receive each command twice, and ArrayList.remove drops only
     * one occurrence.
     */
    static ArrayList<VideoEventSender> listeners = new ArrayList<VideoEventSender>();
    /**
     * Registry for MediaButtonEventSender instances, with the same add and remove behaviour as
     * listeners.
     */
    static ArrayList<MediaButtonEventSender> keyListeners = new ArrayList<MediaButtonEventSender>();

    public static void addListener(VideoEventSender listener) {
        listeners.add(listener);
    }
    /**
     * Removes only the first equal entry; removing a player that was never added changes nothing.
     */
    public static void removeListener(VideoEventSender listener) {
        listeners.remove(listener);
    }
    public static void addKeyListener(MediaButtonEventSender listener) {
        keyListeners.add(listener);
    }
    public static void removeKeyListener(MediaButtonEventSender listener) {
        keyListeners.remove(listener);
    }

    /**
     * Subscribes this instance to player events and media button presses, and registers the
     * receiver with the application context; onDestroy undoes the same three steps with the same
     * context.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        VideoFragment.addListener(this);
        registerMediaButtons(cordova.getActivity().getApplicationContext());
        MediaButtonIntentReceiver.addListener(this);
    }

    /**
     * Reverses initialize so VideoFragment and MediaButtonIntentReceiver stop being asked to call
     * this plugin once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoFragment.removeListener(this);
        MediaButtonIntentReceiver.removeListener(this);
        unregisterMediaButtons(cordova.getActivity().getApplicationContext());
    }

    /**
     * Returns true for every recognised action, even when no player is registered or an argument
     * is missing. Command actions never call callbackContext on success, so JavaScript gets no
     * reply for them. Query actions call success once per registered player, so with an empty list
     * the JavaScript callback is never invoked.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute " + action + " args: " + args);
        boolean success = true;

        if ("play".equals(action)) {
            // Only players that are Fragments get play, because the command is posted through the
            // fragment's activity.
            for (final VideoEventSender bridge : listeners) {
                if (bridge instanceof Fragment) {
                    ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A JSON null and the literal string "null" both read back as
                                // "null" from getString and map to play(-1). Otherwise the value
                                // is read as a long, e.g. [30000] calls play(30000). A missing or
                                // non-numeric argument throws, is printed, and play is not called.
                                Boolean parameterIsNull = args.getString(0).equals("null");
                                if (parameterIsNull) {
                                    bridge.play(-1);
                                } else {
                                    bridge.play(args.getLong(0));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } else if ("close".equals(action)) {
            // Each command is queued on the player's activity UI thread, so execute returns true
            // before the command has actually run.
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        bridge.close();
                    }
                });
            }
        } else if ("pause".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        bridge.pause();
                    }
                });
            }
        } else if ("togglePause".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        bridge.togglePause();
                    }
                });
            }
        } else if ("open".equals(action)) {
            // sendEvent runs inside this UI-thread runnable, so its web view load happens on that
            // thread as well.
            for (final VideoEventSender bridge : listeners) {

                if (bridge instanceof Fragment) {

                    ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                // Building this message reads all three arguments, so a missing
                                // one throws before both the event and open. The failure then goes
                                // to callbackContext.error, with String.valueOf turning a null
                                // message into the text "null".
                                sendEvent("VideoPlayerMessage", "opening " + args.getString(0) + " mime " + args.getString(1) + " drm " + args.getString(2));
                                // The fourth argument is what separates open from resume; the two
                                // actions otherwise differ only in the event text.
                                bridge.open(args.getString(0), args.getString(1), args.getString(2), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        } else if ("resume".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                if (bridge instanceof Fragment) {
                    ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                sendEvent("VideoPlayerMessage", "resuming " + args.getString(0) + " mime " + args.getString(1) + " drm " + args.getString(2));
                                bridge.open(args.getString(0), args.getString(1), args.getString(2), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        } else if ("setAutoPlay".equals(action)) {
            // A non-integer argument throws inside the runnable and is only printed; JavaScript
            // receives no error from this or the other setters.
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setAutoPlay(args.getInt(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("seekTo".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // getLong also accepts numeric strings, so "1500" seeks to 1500, while
                            // "abc" throws and no seek happens.
                            bridge.seekTo(args.getLong(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("skipForward".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A null argument gives the default of 5000, e.g. skipForward(null)
                            // calls skipForward(5000). An absent argument throws instead, and
                            // nothing is skipped.
                            Boolean parameterIsNull = args.getString(0).equals("null");
                            if (parameterIsNull) {
                                bridge.skipForward(5000);
                            } else {
                                bridge.skipForward(args.getLong(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("skipBackward".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Same null-to-5000 default as skipForward.
                            Boolean parameterIsNull = args.getString(0).equals("null");
                            if (parameterIsNull) {
                                bridge.skipBackward(5000);
                            } else {
                                bridge.skipBackward(args.getLong(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("getCurrentTime".equals(action)) {
            // Queries run on the thread Cordova calls execute on, not the UI thread.
            for (final VideoEventSender bridge : listeners) {
                // The long is narrowed to int, so a value above 2147483647 wraps to a negative
                // number.
                callbackContext.success((int) bridge.getCurrentTime());
            }
        } else if ("getDuration".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // Same int narrowing as getCurrentTime.
                callbackContext.success((int) bridge.getDuration());
            }
        } else if ("getMime".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getMime());
            }
        } else if ("getState".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getState());
            }
        } else if ("getVideoSize".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getVideoSize());
            }
        } else if ("isPlaying".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isPlaying());
            }
        } else if ("stop".equals(action)) {
            // Posted to the UI thread like close and pause; stop is a separate action, not an
            // alias of either.
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        bridge.stop();
                    }
                });
            }
        } else if ("setRectangle".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Arguments are read in the order x, y, width, height; any missing one
                            // aborts the whole call, so the rectangle is never partly applied.
                            bridge.setPlayerRectangle(args.getDouble(0), args.getDouble(1), args.getDouble(2), args.getDouble(3));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("setAspectRatio".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setAspecRatio(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("setLoop".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setLoop(args.getInt(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("allSubtitleTracks".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // JSONArray and JSONObject results go back through the matching success overloads,
                // so the page receives real arrays and objects rather than strings.
                callbackContext.success(bridge.allSubtitleTracks());
            }
        } else if ("setExternalSubtitles".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setExternalSubtitles(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("getSubtitleTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getSubtitleTrack());
            }
        } else if ("setSubtitleTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Arguments are a language string first and an integer index second;
                            // setAudioTrack below uses the same order.
                            bridge.setSubtitleTrack(args.getString(0), args.getInt(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("setSubtitleColor".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setSubtitleColor(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }  else if ("getSubtitleColor".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getSubtitleColor());
            }
        } else if ("getSubtitleActive".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // Integer results such as this flag go back as numbers through success(int).
                callbackContext.success(bridge.getSubtitleActive());
            }
        } else if ("setSubtitleActive".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            bridge.setSubtitleActive(args.getInt(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("allAudioTracks".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.allAudioTracks());
            }
        } else if ("getAudioTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getAudioTrack());
            }
        } else if ("getCurrentBitrate".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // Sent back as a number, like the other integer queries; with several players each
                // one sends its own result.
                callbackContext.success(bridge.getCurrentBitrate());
            }
        } else if ("isUHD".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isUHD());
            }
        } else if ("isHDR".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isHDR());
            }
        } else if ("setAudioTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                ((Fragment) bridge).getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A missing index or a non-integer index throws, so the audio track
                            // stays unchanged.
                            bridge.setAudioTrack(args.getString(0), args.getInt(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // Unknown action names end up here; returning false lets Cordova answer with its
            // invalid-action error.
            success = false;
        }
        return success;
    }

    /**
     * Calls window.videoplayer.raiseEvent in the page with the type and a one-element array
     * holding the value. For example, sendEvent("VideoPlayerMessage", "opening a.mp4") loads
     * javascript: window.videoplayer.raiseEvent('VideoPlayerMessage', ['opening a.mp4']).
     */
    @Override
    public void sendEvent(String type, String value) {
        String data = "javascript: window.videoplayer.raiseEvent('"
                + escapeJs(type)+"', ['"+escapeJs(value)+"'])";
        Log.i(TAG, data);
        webView.loadUrl(data);
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String text) {
        // Backslashes are doubled first. For example, a\b'c becomes a\\b\'c. If quotes were
        // escaped first, the next step would turn \' into \\', a literal backslash followed by a
        // quote that ends the string. A null text becomes the four letters null through
        // String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Dispatches a bubbling, cancelable generic event named keydown on document.body, with keyCode
     * and which set as strings, e.g. 85 gives event.keyCode='85'. The int needs no escaping
     * because it can only produce digits and a minus sign.
     */
    public void sendKeyCode(int keyCode) {
        String data = "javascript: var event=document.createEvent(\"Events\"); " +
                "event.initEvent(\"keydown\",true,true); event.keyCode='"+keyCode+"'; event.which='"+
                keyCode+"'; document.body.dispatchEvent(event);";
        Log.i(TAG, data);
        webView.loadUrl(data);
    }

    /**
     * Builds a ComponentName for MediaButtonIntentReceiver in this app and hands it to
     * AudioManager, which then sends media button intents to that receiver.
     */
    public static void registerMediaButtons(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName rec = new ComponentName(context,MediaButtonIntentReceiver.class);
        am.registerMediaButtonEventReceiver(rec);
    }

    /**
     * Builds an equal ComponentName from the same context and class, which AudioManager needs in
     * order to match and drop the earlier registration.
     */
    public static void unregisterMediaButtons(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName rec = new ComponentName(context,MediaButtonIntentReceiver.class);
        am.unregisterMediaButtonEventReceiver(rec);
    }

}
