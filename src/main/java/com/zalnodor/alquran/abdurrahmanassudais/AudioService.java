/*
 * Holds at most one MediaPlayer together with the current item and state, and setState copies each
 * state into the playlist's playerState as well. Start intents move the current track through
 * play, skipTo and stop; after that the player's callbacks drive things: onPrepared starts
 * playback, onCompletion asks the playlist for the next track, and onError and setup failures go
 * through failed, which retries before stopping. Commands do nothing until setPlaylist has been
 * called.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: a remote track from its URI, an asset from the
 * playlist's folder. Bound with audio.action.START it hands out a ServiceBinder; started with
 * its PLAY (extra.TRACK_INDEX), PAUSE, STOP, PREVIOUS or NEXT action it does that. Every change
 * is broadcast for the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Prefixes completed by fixed suffixes such as PLAY, STATE_CHANGED or TRACK_INDEX.
     */
    private static final String ACTION = "com.zalnodor.alquran.abdurrahmanassudais.audio.action.";
    private static final String BROADCAST = "com.zalnodor.alquran.abdurrahmanassudais.broadcast.";
    private static final String EXTRA = "com.zalnodor.alquran.abdurrahmanassudais.extra.";
    /**
     * How often a track that fails is tried again before its error is broadcast.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Counts retries of a failing track; onPrepared resets it to zero.
     */
    public int retryCount;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * One-shot flag that the next onCompletion consumes.
     */
    private boolean stopAfterTrack;
    /**
     * Taken from each start intent's PLAYER_TYPE extra and echoed on STATE_CHANGED; it keeps its
     * last value when an intent leaves it out.
     */
    private int playerType;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no action, or no playlist set yet, the command is dropped.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null && playlist != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // Without TRACK_INDEX the current index is used, which resumes a paused track.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                // With no track chosen yet, play starts at the first one in playing order.
                play((index == -1) ? playlist.next(Playlist.AdvanceType.MANUAL) : index);
            } else if (action.equals(getPauseAction())) {
                // Pause applies only while Playing; during Preparing it is ignored.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // previous and next return -1 when there is nowhere to go, and skipTo then leaves
                // playback as it is.
                skipTo(playlist.previous());
            } else if (action.equals(getNextAction())) {
                skipTo(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        // The system does not restart the service after killing it, and all playback state lives
        // in this instance.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Plays the track at that index from its start; the track paused at that index resumes.
     */
    private void play(int index) {
        // Resumes only when paused on that index and the item there is still the same track; a
        // different track at that index starts fresh.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the index changes, so two players never exist at once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // When the playlist gives no item for the index, the service only reports Stopped.
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isRemote()) {
                player.setDataSource(currentItem.uri);
            } else {
                String path = currentItem.uri;
                // Assets sit under the playlist's folder when one is set: folder audio and uri
                // 001.mp3 open audio/001.mp3.
                if (playlist.folder != null && playlist.folder.length() > 0) path = playlist.folder + "/" + path;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it right away.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            // Preparing and the title and track broadcasts go out before prepareAsync, so the
            // screen shows the new track while it loads.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    private void skipTo(int index) {
        if (index != -1) play(index);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    /**
     * Tries the current track again, or gives up on it with an ERROR broadcast.
     */
    private void failed() {
        // With MAX_RETRIES at 2 a track gets three attempts: the first plus two retries.
        if (retryCount < MAX_RETRIES) {
            ++retryCount;
            play(playlist.getCurrentIndex());
            return;
        }
        // An empty title is used when no item was resolved.
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void release() {
        if (player != null) {
            // Nulled so a later release, such as the one in onDestroy after stop, does nothing.
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare ends the retry sequence.
        retryCount = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end: stop when asked to after it, else the playlist's automatic advance, which
     * stops after the last track unless it repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from next means nothing follows; stopAfterTrack forces that without moving the
        // playlist.
        int next = stopAfterTrack ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // Cleared on every completion, so it affects only one track end.
        stopAfterTrack = false;
        if (next == -1) stop();
        else play(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPrepared() {
        // Preparing does not count, so duration, position and seeking wait for onPrepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the current track comes over the network.
     */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * Milliseconds, -1 when unknown.
     */
    public int getDuration() {
        // Also -1 while Preparing or Stopped.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds) {
        if (isPrepared()) player.seekTo(milliseconds);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, empty while stopped.
     */
    public String getNowPlayingText() {
        return (state != PlayerState.Stopped && currentItem != null) ? currentItem.title : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the defaults are sequential order and no repeat.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored until a playlist is set.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public void setStopAfterTrack(boolean stopAfterTrack) {
        this.stopAfterTrack = stopAfterTrack;
    }
}
