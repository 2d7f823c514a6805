package com.selmelix.CarSounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. Commands arrive as start intents (the
 * get...Action names), state is read through the binder, and every change is broadcast with
 * Intent.CATEGORY_DEFAULT so Audio96904.AudioServiceReceiver can follow it.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Position in ms the next prepared track starts at; it is used once and reset to 0.
     */
    public int startPosition;
    /**
     * When set, a START command plays the playlist's current track.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int lastStartId;

    public String getPlayAction() {
        return "com.selmelix.CarSounds.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.selmelix.CarSounds.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.selmelix.CarSounds.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.selmelix.CarSounds.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.selmelix.CarSounds.audio.action.NEXT";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The item last loaded into the player; it stays set after a stop. Null before the first play.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the loaded track comes from the network rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    /**
     * In ms; -1 without a loaded track.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 without a loaded track.
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.selmelix.CarSounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.selmelix.CarSounds.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    /**
     * The current item's title, or "" without an item.
     */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at index (the playlist's current one when the index is invalid, the first in
     * play order when none is selected). A paused track resumes where it was; a track already
     * playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.AdvanceSource.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (player != null && item.equals(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        load(item);
    }

    /**
     * Releases any player and prepares a new one for item; onPrepared starts it. An asset comes
     * from the playlist's folder, a remote item from its cached file when that exists, otherwise
     * from its uri.
     */
    private void load(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        sendBroadcast(newBroadcast("com.selmelix.CarSounds.broadcast.TRACK_CHANGED"));
        Intent text = newBroadcast("com.selmelix.CarSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.selmelix.CarSounds.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                File cached = new File(new AudioCacheMap().generateItemPath(item.uri));
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves the player paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Ends the started service unless a newer command has arrived since
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Stops with an ERROR broadcast naming the current item.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast("com.selmelix.CarSounds.broadcast.ERROR");
        intent.putExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.selmelix.CarSounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.selmelix.CarSounds.extra.STATE", newState.name());
        intent.putExtra("com.selmelix.CarSounds.extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on in play order as the repeat mode says; at the end of the list with repeat OFF,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.END_OF_TRACK)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra("com.selmelix.CarSounds.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                load(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                load(playlist.getCurrentItem());
            }
        } else if ("com.selmelix.CarSounds.audio.action.START".equals(action)) {
            if (autoPlay) {
                play(-1);
            }
        }
        // START_NOT_STICKY: after the process is killed, the service only restarts when a new
        // start intent is sent.
        return START_NOT_STICKY;
    }
}
