/*
 * Plays one stream at a time in a MediaPlayer drawn on a SurfaceView, with a TextView across the
 * bottom for timed-text subtitles. Every state change and error goes to the static listener list
 * as VideoPlayerState and VideoPlayerError events. open builds a fresh player and prepares it
 * asynchronously, and the prepared callback then carries out any play asked for meanwhile through
 * playWhenReady and playFrom. Most transport, track and query methods check ready() first, so
 * before preparation or after stop they do nothing or answer 0, "0x0" or empty lists. A licence
 * address in drm makes the player fetch a streaming key on its own thread once DRM info arrives.
 */
package com.quaradex.cordova.video;

import android.app.Fragment;
import android.graphics.Color;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaradex.cordova.video.interfaces.VideoEventListener;
import com.quaradex.cordova.video.interfaces.VideoEventSender;
import com.quaradex.cordova.video.plugin.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native player under the web view: plays with MediaPlayer on a SurfaceView, shows timed-text
 * subtitles in a TextView, and sends its state changes and errors to the registered listeners.
 */
public class VideoFragment extends Fragment implements VideoEventSender {

    private static final String TAG = "VideoFragment";

    /**
     * Listeners receive these values as the VideoPlayerState value, sent as a decimal string such
     * as "3" while playing, so renumbering them changes what the page sees.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = 6;

    /**
     * Scheme id passed to prepareDrm when a licence server is given.
     */
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Static like VideoPlayer's lists, and used on the UI thread only.
     */
    static ArrayList<VideoEventListener> listeners = new ArrayList<VideoEventListener>();

    /**
     * All instances of this fragment share the list, and a listener added twice is held twice and
     * gets each event twice.
     */
    public static void addListener(VideoEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence only, so a listener added twice needs two calls.
     */
    public static void removeListener(VideoEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null before the first open and after release; each open makes a new one.
     */
    private MediaPlayer player;
    /**
     * Surface of picture while it exists, kept so a player made later in open can be attached;
     * null before creation and after destruction.
     */
    private SurfaceHolder display;
    private FrameLayout frame;
    private SurfaceView picture;
    private TextView subtitles;

    /**
     * Kept for metadata(), which opens the same address again with its own retriever.
     */
    private String url;
    private String mime;
    /**
     * Licence server address; null, empty or the text "null" means a clear stream.
     */
    private String drm;
    /**
     * Changed only through setState, so each change also reaches the listeners.
     */
    private int state = STATE_IDLE;
    private boolean autoPlay = false;
    private boolean loop = false;
    /**
     * A play asked before the player is ready: whether to start once prepared, and where (-1 for
     * where it is).
     */
    private boolean playWhenReady = false;
    private long playFrom = -1;
    /**
     * Width over height of the picture; 0 lets the picture fill the rectangle.
     */
    private float aspectRatio = 0;
    /**
     * Last colour that parsed; a rejected colour leaves it unchanged.
     */
    private String subtitleColor = "#FFFFFF";
    /**
     * Stored as given; only 1 shows the subtitles, and any other number hides them.
     */
    private int subtitleActive = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with VideoPlayer so it can route calls here; onDestroy undoes this.
        VideoPlayer.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built in code with the SurfaceView added first and the TextView second, so
        // the subtitles draw over the picture and sit at child index 0 and 1.
        frame = new FrameLayout(getActivity());
        picture = new SurfaceView(getActivity());
        picture.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                // A player that is already open gets the new surface at once; otherwise open
                // passes display when it creates the player.
                display = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is detached so it holds no surface that is gone, and a later
                // surfaceCreated attaches the new one.
                display = null;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        // Gravity.CENTER keeps the picture centred when fitPicture narrows one of its sides.
        frame.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitles = new TextView(getActivity());
        subtitles.setGravity(Gravity.CENTER_HORIZONTAL);
        // Applies the stored colour, so a view built again after setSubtitleColor keeps that
        // colour.
        subtitles.setTextColor(Color.parseColor(subtitleColor));
        frame.addView(subtitles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The picture is fitted again whenever the rectangle changes size.
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                fitPicture();
            }
        });
        return frame;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the player is freed.
        VideoPlayer.removeListener(this);
        release();
        super.onDestroy();
    }

    private void sendEvent(String event, String value) {
        // Each listener gets each event, in the order the listeners were added.
        for (VideoEventListener listener : listeners) {
            listener.sendEvent(event, value);
        }
    }

    private void setState(int newState) {
        // The field is set before the event goes out, so a listener that calls getState during the
        // event sees the new state.
        state = newState;
        sendEvent("VideoPlayerState", String.valueOf(newState));
    }

    private void release() {
        if (player != null) {
            // release frees the native player, and nulling the field makes the null checks in play
            // and the surface callbacks skip it.
            player.release();
            player = null;
        }
        if (subtitles != null) {
            // Clears any cue left over from the old stream; subtitles is still null before
            // onCreateView.
            subtitles.setText("");
        }
    }

    // Prepared and not stopped: the player can play, pause, seek and report its tracks.
    private boolean ready() {
        // STATE_STOPPED is left out because a stopped MediaPlayer must be prepared again before
        // start, seekTo or track queries.
        return state == STATE_PAUSED || state == STATE_PLAYING || state == STATE_COMPLETED;
    }

    @Override
    public void open(String url, String mime, String drm) {
        open(url, mime, drm, true);
    }

    @Override
    public void open(String url, String mime, String drm, Boolean pause) {
        // Any previous player is freed first, so only one stream is open at a time.
        release();
        this.url = url;
        this.mime = mime;
        this.drm = drm;
        // Example: open(url, mime, drm) passes pause true, so playback starts once prepared only
        // when autoPlay is on, while the four-argument form with pause false always plays.
        playWhenReady = !pause || autoPlay;
        // A position from the last stream must not carry over; -1 makes the play after preparation
        // start where the player is.
        playFrom = -1;
        player = new MediaPlayer();
        // display may still be null here, in which case surfaceCreated attaches it later.
        player.setDisplay(display);
        player.setLooping(loop);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Setting PAUSED first makes ready() true, so play below takes its seek-and-start
                // branch instead of storing the request again.
                setState(STATE_PAUSED);
                if (playWhenReady) {
                    play(playFrom);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. Listeners get STATE_ERROR and then an error event holding
                // what and extra, e.g. "1 -1004".
                setState(STATE_ERROR);
                sendEvent("VideoPlayerError", what + " " + extra);
                return true;
            }
        });
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            public void onTimedText(MediaPlayer mp, android.media.TimedText text) {
                // A null text ends the current cue and clears the view.
                subtitles.setText(text == null ? "" : text.getText());
            }
        });
        // Only a real licence address installs the DRM listener, since the page sends the string
        // "null" when there is none.
        if (drm != null && !drm.isEmpty() && !"null".equals(drm)) {
            player.setOnDrmInfoListener(new MediaPlayer.OnDrmInfoListener() {
                public void onDrmInfo(MediaPlayer mp, MediaPlayer.DrmInfo drmInfo) {
                    requestKey(mp);
                }
            });
        }
        try {
            player.setDataSource(url);
            // prepareAsync returns at once; preparation ends in onPrepared or onError.
            player.prepareAsync();
            // Set after prepareAsync so that a failure above never reports PREPARING.
            setState(STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open " + url, e);
            setState(STATE_ERROR);
            // String.valueOf turns a missing message into the text "null".
            sendEvent("VideoPlayerError", String.valueOf(e.getMessage()));
        }
    }

    // Prepares Widevine and posts the key request to the licence server off the UI thread; the
    // answer goes back to the player.
    private void requestKey(final MediaPlayer mp) {
        // Copied before the thread starts, so a later open with another drm value cannot change
        // this request's address.
        final String server = drm;
        try {
            mp.prepareDrm(WIDEVINE);
            // Every argument is null except the key type, which asks for a streaming key.
            final MediaDrm.KeyRequest request = mp.getKeyRequest(null, null, null, MediaDrm.KEY_TYPE_STREAMING, null);
            // The licence exchange is network I/O, so it runs on its own thread rather than in the
            // callback.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        try (OutputStream out = connection.getOutputStream()) {
                            // The POST body is the raw key request bytes.
                            out.write(request.getData());
                        }
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            // The answer is read in 4096-byte chunks until end of stream and then
                            // handed over whole.
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                response.write(buffer, 0, n);
                            }
                        }
                        mp.provideKeyResponse(null, response.toByteArray());
                    } catch (Exception e) {
                        // Failures here, such as an HTTP error status making getInputStream throw,
                        // are only logged; no event reaches the listeners.
                        Log.e(TAG, "DRM licence request to " + server, e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "DRM preparation", e);
            // Preparation failures reach the listeners as an error event starting with "drm ", and
            // the state stays as it was.
            sendEvent("VideoPlayerError", "drm " + e.getMessage());
        }
    }

    /**
     * duration is the start position in milliseconds, or -1 for the current one. Before
     * preparation ends the request is stored and replayed by onPrepared, and after stop it also
     * starts preparing again, because a stopped MediaPlayer cannot start directly. In IDLE or
     * ERROR nothing happens.
     */
    @Override
    public void play(long duration) {
        if (player == null) {
            return;
        }
        if (state == STATE_PREPARING || state == STATE_STOPPED) {
            playWhenReady = true;
            playFrom = duration;
            // Example: play(5000) after stop stores 5000 and sends PREPARING, and onPrepared later
            // seeks to 5000 and starts.
            if (state == STATE_STOPPED) {
                player.prepareAsync();
                setState(STATE_PREPARING);
            }
            return;
        }
        if (ready()) {
            if (duration != -1) {
                // The int cast holds positions up to about 24 days in milliseconds.
                player.seekTo((int) duration);
            }
            player.start();
            setState(STATE_PLAYING);
        }
    }

    @Override
    public void pause() {
        // Only a playing player is paused, so pausing while preparing does not cancel a stored
        // playWhenReady.
        if (state == STATE_PLAYING) {
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    @Override
    public void togglePause() {
        // Every other state, including preparing, stopped and completed, goes through play(-1) and
        // its rules.
        if (state == STATE_PLAYING) {
            pause();
        } else {
            play(-1);
        }
    }

    @Override
    public void seekTo(long to) {
        if (ready()) {
            // Clamped to 0..duration; e.g. 95000 on a 60000 ms stream seeks to 60000, and -5000
            // seeks to 0.
            player.seekTo((int) Math.max(0, Math.min(to, getDuration())));
        }
    }

    @Override
    public void skipForward(long duration) {
        // Builds on the current position, which is 0 when not ready, though seekTo then does
        // nothing anyway.
        seekTo(getCurrentTime() + duration);
    }

    @Override
    public void skipBackward(long duration) {
        seekTo(getCurrentTime() - duration);
    }

    @Override
    public void stop() {
        // Stops only a prepared player; STATE_STOPPED then makes ready() false, so queries answer
        // 0 until play prepares again.
        if (ready()) {
            player.stop();
            setState(STATE_STOPPED);
        }
    }

    @Override
    public void close() {
        // Unlike stop, this frees the player, so a later play does nothing until the next open.
        release();
        setState(STATE_IDLE);
    }

    @Override
    public void setAutoPlay(int control) {
        // Only 1 turns it on, and only the next open reads it.
        autoPlay = control == 1;
    }

    @Override
    public void setLoop(int control) {
        loop = control == 1;
        // Applied at once to an open player, and by each later open.
        if (player != null) {
            player.setLooping(loop);
        }
    }

    @Override
    public long getCurrentTime() {
        return ready() ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return ready() ? player.getDuration() : 0;
    }

    @Override
    public String getMime() {
        return mime;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getVideoSize() {
        // Reported as "WIDTHxHEIGHT", e.g. "1920x1080", or "0x0" before preparation.
        return ready() ? player.getVideoWidth() + "x" + player.getVideoHeight() : "0x0";
    }

    @Override
    public int isPlaying() {
        // Answered as 1 or 0 rather than a boolean.
        return ready() && player.isPlaying() ? 1 : 0;
    }

    @Override
    public void setPlayerRectangle(double x, double y, double width, double height) {
        // The frame's parent must give it margin layout params, or this cast fails. Doubles are
        // truncated to whole pixels, e.g. 100.7 becomes 100.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        params.width = (int) width;
        params.height = (int) height;
        // The new size triggers the frame's layout listener, which fits the picture again.
        frame.setLayoutParams(params);
    }

    @Override
    public void setAspecRatio(String size) {
        aspectRatio = 0;
        String[] parts = size.split(":");
        if (parts.length == 2) {
            try {
                float width = Float.parseFloat(parts[0]);
                float height = Float.parseFloat(parts[1]);
                if (width > 0 && height > 0) {
                    aspectRatio = width / height;
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "setAspecRatio: not W:H " + size);
            }
        }
        fitPicture();
    }

    // Letterboxes the picture to the aspect ratio, centred in the rectangle, or fills it.
    private void fitPicture() {
        // Example: at 4:3 an 800x450 frame has 800 > 450 × 1.333 = 600, so the picture is 600 wide
        // at full height with 100 pixels on each side, while a 400x450 frame instead gets a height
        // of 400 / 1.333 = 300.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // A frame not yet measured, with 0 size, keeps the picture filling until the layout
        // listener runs again.
        if (aspectRatio > 0 && frame.getWidth() > 0 && frame.getHeight() > 0) {
            if (frame.getWidth() > frame.getHeight() * aspectRatio) {
                width = Math.round(frame.getHeight() * aspectRatio);
            } else {
                height = Math.round(frame.getWidth() / aspectRatio);
            }
        }
        ViewGroup.LayoutParams params = picture.getLayoutParams();
        // The params are set only when they change, so the call from the layout listener does not
        // request another layout when nothing moved.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            picture.setLayoutParams(params);
        }
    }

    private static JSONObject track(int index, String language) {
        // Index -1 with an empty language stands for no selection.
        Map<String, Object> track = new HashMap<String, Object>();
        track.put("index", index);
        track.put("language", language);
        return new JSONObject(track);
    }

    /**
     * Empty while not ready, so the lists built from it come back empty.
     */
    private MediaPlayer.TrackInfo[] trackInfo() {
        return ready() ? player.getTrackInfo() : new MediaPlayer.TrackInfo[0];
    }

    private JSONArray tracks(int type) {
        JSONArray list = new JSONArray();
        MediaPlayer.TrackInfo[] info = trackInfo();
        // The index is the position in the player's full track list, which is what selectTrack
        // expects, not a count within the type; e.g. with video, audio and subtitle tracks the
        // subtitle is listed at 2.
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTrackType() == type) {
                list.put(track(i, info[i].getLanguage()));
            }
        }
        return list;
    }

    private JSONObject selectedTrack(int type) {
        // getSelectedTrack gives -1 when no track of the type is chosen, and the language is then
        // empty.
        int index = ready() ? player.getSelectedTrack(type) : -1;
        return track(index, index < 0 ? "" : trackInfo()[index].getLanguage());
    }

    private void selectTrack(int index) {
        if (ready()) {
            // The index refers to the full track list, as reported by tracks().
            player.selectTrack(index);
        }
    }

    @Override
    public JSONArray allSubtitleTracks() {
        return tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    @Override
    public void setExternalSubtitles(String file) {
        // A source can only be added to a prepared player.
        if (!ready()) {
            return;
        }
        try {
            player.addTimedTextSource(file, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            // The added source is appended, so the last index is the new subtitle track.
            selectTrack(trackInfo().length - 1);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "setExternalSubtitles " + file, e);
        }
    }

    @Override
    public JSONObject getSubtitleTrack() {
        return selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    @Override
    public void setSubtitleTrack(String lan, int ind) {
        // Only the index is used; lan is not read.
        selectTrack(ind);
    }

    @Override
    public void setSubtitleColor(String color) {
        try {
            // parseColor throws IllegalArgumentException for text it does not know, so only a
            // colour that was applied gets stored.
            subtitles.setTextColor(Color.parseColor(color));
            subtitleColor = color;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "setSubtitleColor: not a colour " + color);
        }
    }

    @Override
    public String getSubtitleColor() {
        return subtitleColor;
    }

    @Override
    public int getSubtitleActive() {
        return subtitleActive;
    }

    @Override
    public void setSubtitleActive(int control) {
        subtitleActive = control;
        // INVISIBLE keeps the TextView's space in the frame.
        subtitles.setVisibility(control == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public JSONArray allAudioTracks() {
        return tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    @Override
    public JSONObject getAudioTrack() {
        return selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    @Override
    public void setAudioTrack(String language, int index) {
        // Only the index is used, as for subtitles; language is not read.
        selectTrack(index);
    }

    // One fact of the open stream's metadata, or null when there is none.
    private String metadata(int key) {
        // Each call makes a fresh retriever that opens the stream again with no extra headers, and
        // try-with-resources closes it. A null url makes setDataSource throw, so the result is
        // null.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(url, new HashMap<String, String>());
            return retriever.extractMetadata(key);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "no metadata for " + url, e);
            return null;
        }
    }

    private int metadataNumber(int key) {
        String value = metadata(key);
        try {
            // Missing and non-numeric metadata both give 0; e.g. "15000000" gives 15000000, while
            // "abc" or a value beyond int range gives 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getCurrentBitrate() {
        return metadataNumber(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    }

    @Override
    public int isUHD() {
        // Counts as UHD when either side reaches the threshold, so 3840x1600 is UHD too.
        return metadataNumber(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) >= 3840
                || metadataNumber(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) >= 2160 ? 1 : 0;
    }

    @Override
    public int isHDR() {
        int transfer = metadataNumber(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER);
        // Only the ST2084 and HLG transfer values count as HDR, and missing metadata reads as 0,
        // which counts as not HDR.
        return transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG ? 1 : 0;
    }
}
