/*
 * Commands and queries for a video player. VideoPlayer forwards each JavaScript action to one of
 * these methods on every registered implementation. It posts the void commands to the UI thread,
 * calls the getters directly and returns their results through the Cordova callback.
 */
package com.quaradex.cordova.video.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface VideoEventSender {
    void open(String url, String mime, String drm);
    /**
     * VideoPlayer passes true for its open action and false for its resume action.
     */
    void open(String url, String mime, String drm, Boolean pause);
    /**
     * VideoPlayer passes -1 here when the JavaScript argument is null.
     */
    void play(long duration);
    void pause();
    void togglePause();
    void seekTo(long to);
    void close();
    void setAutoPlay(int control);
    void skipForward(long duration);
    void skipBackward(long duration);

    long getCurrentTime();
    long getDuration();
    String getMime();
    int getState();
    String getVideoSize();
    int isPlaying();

    void stop();

    void setPlayerRectangle(double x, double y, double width, double height);
    void setLoop(int control);
    void setAspecRatio(String size);

    JSONArray allSubtitleTracks();
    void setExternalSubtitles(String file);
    JSONObject getSubtitleTrack();
    void setSubtitleTrack(String lan, int ind);
    void setSubtitleColor(String color);
    String getSubtitleColor();
    int getSubtitleActive();
    void setSubtitleActive(int control);

    JSONArray allAudioTracks();
    JSONObject getAudioTrack();
    int getCurrentBitrate();
    int isUHD();
    int isHDR();
    void setAudioTrack(String language, int index);
}
