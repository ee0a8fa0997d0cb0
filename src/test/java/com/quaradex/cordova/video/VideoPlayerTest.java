/*
 * Drives the VideoPlayer plugin through its Cordova actions against a Robolectric shadow
 * MediaPlayer holding a 60-second video. It checks the JavaScript the plugin sends back:
 * raiseEvent calls for state and error events, and success callbacks for answers. The tests cover
 * preparation and play, transport controls with their clamping, an injected player error, placing
 * the picture in the rectangle, external subtitles with their colour and visibility, quality flags
 * from stream metadata, and refusal of an unknown action. idle() is called wherever the result
 * depends on queued work, such as preparation or seeks, having run.
 */
package com.quaradex.cordova.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import eu.evnotra.androidtv.AppTest;
import eu.evnotra.androidtv.R;

public class VideoPlayerTest extends AppTest {
    private static final String VIDEO = "http://media.test/video.mp4";
    private static final String OPEN_ARGS = "[\"" + VIDEO + "\",\"video/mp4\",\"null\"]";

    private ShadowMediaPlayer.MediaInfo media;

    @Before
    public void registerVideo() {
        // 60000 ms long and prepared with no delay, so one idle() after open reaches the prepared
        // state.
        media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), media);
    }

    private String answer(String action) {
        return exec("VideoPlayer", action, "[]");
    }

    private static String answered(String value) {
        // Form of a successful answer, with status 1 and the value as its single argument.
        return "javascript:cordova.callbackFromNative('cb',true,1,[" + value + "],false);";
    }

    private static String event(String type, String value) {
        // Form of a page event; state numbers arrive as quoted strings, e.g. state(3) carries
        // ['3'].
        return "javascript: window.videoplayer.raiseEvent('" + type + "', ['" + value + "'])";
    }

    private static String state(int state) {
        return event("VideoPlayerState", String.valueOf(state));
    }

    private void openAndPlay() {
        exec("VideoPlayer", "open", OPEN_ARGS);
        idle();
        exec("VideoPlayer", "play", "[null]");
    }

    private View player() {
        // The fragment's view is its frame, with the picture as child 0 and the subtitle text as
        // child 1.
        return activity.getFragmentManager().findFragmentById(R.id.videoFragment).getView();
    }

    @Test
    public void openWaitsPausedAndPlayStartsAtThePosition() {
        // open answers with PREPARING, and preparation completes only when idle runs the queued
        // work.
        assertEquals(state(1), exec("VideoPlayer", "open", OPEN_ARGS));
        List<String> sent = ShadowLog.getLogsForTag("VideoPlayerPlugin").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(sent.contains(event("VideoPlayerMessage", "opening " + VIDEO + " mime video/mp4 drm null")));
        idle();
        // Without autoplay, open leaves the prepared player paused.
        assertEquals(state(2), lastUrl());
        assertEquals(answered("0"), answer("isPlaying"));
        // play at 10000 seeks there and starts, so the current time reads 10000 while the clock
        // stands still.
        assertEquals(state(3), exec("VideoPlayer", "play", "[10000]"));
        idle();
        assertEquals(answered("10000"), answer("getCurrentTime"));
        assertEquals(answered("1"), answer("isPlaying"));
        assertEquals(answered("3"), answer("getState"));
        assertEquals(answered("60000"), answer("getDuration"));
        // The slash in the mime type comes back escaped by JSON.
        assertEquals(answered("\"video\\/mp4\""), answer("getMime"));
    }

    @Test
    public void resumePlaysByItselfOnceReady() {
        exec("VideoPlayer", "resume", OPEN_ARGS);
        idle();
        // resume reaches PLAYING after preparation without any play call.
        assertEquals(state(3), lastUrl());
    }

    @Test
    public void transportControlsChangeWhatThePlayerAnswers() {
        openAndPlay();
        assertEquals(state(2), exec("VideoPlayer", "pause", "[]"));
        assertEquals(answered("0"), answer("isPlaying"));
        assertEquals(state(3), exec("VideoPlayer", "togglePause", "[]"));
        exec("VideoPlayer", "seekTo", "[20000]");
        idle();
        exec("VideoPlayer", "skipForward", "[null]");
        idle();
        // 25000 is 5000 beyond the seek to 20000, which is the step the test expects for a null
        // skip.
        assertEquals(answered("25000"), answer("getCurrentTime"));
        exec("VideoPlayer", "skipBackward", "[30000]");
        idle();
        // 25000 - 30000 is clamped to 0.
        assertEquals(answered("0"), answer("getCurrentTime"));

        assertEquals(state(5), exec("VideoPlayer", "stop", "[]"));
        assertEquals(answered("0"), answer("isPlaying"));
        // After stop the player is not ready, so the position answers 0.
        assertEquals(answered("0"), answer("getCurrentTime"));
        // Asked after stop, play prepares again and plays once ready.
        assertEquals(state(1), exec("VideoPlayer", "play", "[5000]"));
        idle();
        assertEquals(state(3), lastUrl());
        assertEquals(answered("5000"), answer("getCurrentTime"));
        exec("VideoPlayer", "skipForward", "[90000]");
        idle();
        // 5000 + 90000 is clamped to the 60000 ms duration.
        assertEquals(answered("60000"), answer("getCurrentTime"));

        assertEquals(state(0), exec("VideoPlayer", "close", "[]"));
        assertEquals(answered("0"), answer("getCurrentTime"));
        // close frees the player, so time and duration fall back to 0.
        assertEquals(answered("0"), answer("getDuration"));
    }

    @Test
    public void aPlayerErrorReachesThePage() {
        // An error with what = 1 and extra = -1004 fires 5000 ms into playback.
        media.scheduleErrorAtOffset(5000, 1, -1004);
        openAndPlay();
        // Moving the clock on 6000 ms plays past the error offset.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
        idle();
        // The error event's value is what and extra joined by a space, and STATE_ERROR (6) goes
        // out just before it.
        assertEquals(event("VideoPlayerError", "1 -1004"), lastUrl());
        assertEquals(answered("6"), answer("getState"));
    }

    @Test
    public void rectangleAndAspectRatioPlaceThePicture() {
        exec("VideoPlayer", "setRectangle", "[100,50,800,450]");
        exec("VideoPlayer", "setAspectRatio", "[\"4:3\"]");
        idle();
        View frame = player();
        View picture = ((ViewGroup) frame).getChildAt(0);
        assertEquals(100, frame.getLeft());
        assertEquals(50, frame.getTop());
        assertEquals(800, frame.getWidth());
        assertEquals(450, frame.getHeight());
        // At 4:3 the picture is 450 × 4 / 3 = 600 wide, centred with (800 - 600) / 2 = 100 on each
        // side.
        assertEquals(100, picture.getLeft());
        assertEquals(600, picture.getWidth());
        assertEquals(450, picture.getHeight());

        // "fill" is not W:H, so the ratio resets and the picture takes the full 800 width.
        exec("VideoPlayer", "setAspectRatio", "[\"fill\"]");
        idle();
        assertEquals(800, picture.getWidth());
    }

    @Test
    public void externalSubtitlesAreListedSelectedAndStyled() throws IOException {
        File srt = File.createTempFile("subtitles", ".srt");
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nHello\n\n");
        openAndPlay();
        exec("VideoPlayer", "setExternalSubtitles", "[\"" + srt.getPath() + "\"]");
        // The shadow player lists only the added file, so the subtitle track is index 0 with
        // language "und".
        assertEquals(answered("[{\"index\":0,\"language\":\"und\"}]"), answer("allSubtitleTracks"));
        assertEquals(answered("{\"index\":0,\"language\":\"und\"}"), answer("getSubtitleTrack"));

        TextView subtitles = (TextView) ((ViewGroup) player()).getChildAt(1);
        assertEquals(answered("\"#FFFFFF\""), answer("getSubtitleColor"));
        exec("VideoPlayer", "setSubtitleColor", "[\"#FFFF00\"]");
        // "#FFFF00" parses to Color.YELLOW.
        assertEquals(Color.YELLOW, subtitles.getCurrentTextColor());
        assertEquals(answered("\"#FFFF00\""), answer("getSubtitleColor"));
        exec("VideoPlayer", "setSubtitleActive", "[0]");
        // Any value other than 1 hides the text while keeping its space.
        assertEquals(View.INVISIBLE, subtitles.getVisibility());
        assertEquals(answered("0"), answer("getSubtitleActive"));
    }

    @Test
    public void qualityComesFromTheStreamsMetadata() {
        exec("VideoPlayer", "open", OPEN_ARGS);
        // With nothing registered for the address, each quality query answers 0.
        assertEquals(answered("0"), answer("getCurrentBitrate"));
        assertEquals(answered("0"), answer("isUHD"));
        assertEquals(answered("0"), answer("isHDR"));

        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_BITRATE, "15000000");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER,
                String.valueOf(MediaFormat.COLOR_TRANSFER_HLG));
        assertEquals(answered("15000000"), answer("getCurrentBitrate"));
        // A width of 3840 reaches the UHD threshold, and HLG counts as HDR.
        assertEquals(answered("1"), answer("isUHD"));
        assertEquals(answered("1"), answer("isHDR"));
    }

    @Test
    public void anUnknownActionIsRefused() {
        // The refusal comes as a failure callback with status 7.
        assertEquals("javascript:cordova.callbackFromNative('cb',false,7,[\"Invalid action\"],false);", answer("rewind"));
    }
}
