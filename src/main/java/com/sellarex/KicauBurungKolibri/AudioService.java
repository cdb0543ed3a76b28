package com.sellarex.KicauBurungKolibri;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist; the screens bind to it and send it the player actions. */
public class AudioService extends Service {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.sellarex.KicauBurungKolibri.";

    int resumePosition;
    private boolean resumeRequested;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist base) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    void seekTo(int position) {
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return false;
    }

    boolean isPrepared() {
        return false;
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    String getNowPlayingText() {
        return "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
