/*
 * Owns one MediaPlayer at a time and drives it from the bound Playlist. play and the PREV and NEXT
 * actions pick the current item; startTrack builds a fresh player for it and prepares it
 * asynchronously, and onPrepared starts playback. Completion asks the playlist for the next track,
 * while errors and STOP release the player. Every state change goes through setState, which
 * mirrors the state into the playlist and broadcasts it with the current item. Track, title,
 * position and error changes have broadcasts of their own. setPlaylist must be called after
 * binding before any action has an effect.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer. Activities bind to it for state and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared; the player is queried only in
     * Playing or Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.talnevik.soundtrackofpes2014.";
    private static final String ACTION = PREFIX + "audio.action.";

    /**
     * Milliseconds to seek to when the next prepared track starts. Cleared once used.
     */
    public int startPosition;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * Used only while no playlist is set; once one is set, the playlist's own field is the one
     * read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoplay;
    /**
     * Passed through unchanged on each state broadcast; an intent without the extra keeps the last
     * value.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * The item handed to the player. Null once the player is released.
     */
    private AudioItem loadedItem;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; in Preparing or Stopped the action is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.setCurrentPrevious()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.setCurrentNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means a killed process does not bring the service back with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Selects the track at index (or keeps the current one, the first when there is none) and
     * plays it. A paused player on the same item resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 from a PLAY without TRACK_INDEX keeps the current track, or
        // advances to the first one when none is selected yet.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentNext(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Playback resumes only when the paused player holds the same track; any other item is
        // loaded from scratch.
        if (state == PlaybackState.Paused && AudioItem.isSameItem(item, loadedItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // Compared before releasePlayer clears loadedItem; restarting the same track sends no
        // TRACK_CHANGED.
        boolean changed = !AudioItem.isSameItem(item, loadedItem);
        releasePlayer();
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist folder; for example, folder music and
                // uri a.mp3 open music/a.mp3.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd);
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else if (item.kind == AudioItem.Kind.FILE) {
                player.setDataSource(AudioItem.normalizePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            if (changed) {
                sendBroadcast(newBroadcast("TRACK_CHANGED"));
            }
            // Preparing is set before prepareAsync, so its broadcast precedes the Playing one sent
            // from onPrepared.
            setState(PlaybackState.Preparing);
            Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
            sendBroadcast(intent);
            player.prepareAsync();
        } catch (IOException e) {
            // A bad path or unreachable source ends in Stopped plus an ERROR broadcast, and stop
            // releases the new player.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A saved resume point applies to this preparation only; later tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides the next track from its repeat and shuffle modes. Without one the
     * player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.setCurrentNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stopped goes out before the message, so the receiver's Stopped handling does not clear it.
     */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player existed, so getCurrentItem then falls back to the playlist.
        loadedItem = null;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // The item goes out as a Parcelable extra, which receivers read back as an AudioItem.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * After setAutoplay(true) the playlist's current item starts playing here, once.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist object is shared with its callers; its playbackState is synced here and in
        // every setState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (autoplay) {
            autoplay = false;
            play(-1);
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * The item in the player, else the playlist's current item, else AudioItem.empty().
     */
    public AudioItem getCurrentItem() {
        AudioItem item = loadedItem;
        if (item == null && playlist != null) {
            item = playlist.getCurrentItem();
        }
        return item != null ? item : AudioItem.empty();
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

    public boolean isStreaming() {
        return getCurrentItem().kind.isStream();
    }

    public boolean hasTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // Answers -1 while Preparing or Stopped, where the player is absent or not yet ready for
        // position queries.
        return hasTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrackLoaded() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        // An identity check against the shared empty item; a real track with an empty title still
        // shows its own title.
        return item == AudioItem.empty() ? getString(R.string.no_track) : item.title;
    }

    public void seekTo(int ms) {
        if (hasTrackLoaded()) {
            player.seekTo(ms);
        }
        // POSITION_CHANGED is sent even when nothing is loaded, echoing the requested ms.
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
        sendBroadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With a playlist set, its repeat mode takes precedence over the one stored here.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * All action strings are built from one prefix; senders must use these exact values for
     * onStartCommand to match them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
