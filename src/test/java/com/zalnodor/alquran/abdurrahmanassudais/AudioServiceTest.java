/*
 * Exercises AudioService's transport commands and end-of-track handling on a three-track playlist
 * whose URIs point at a local port, with Host's MediaPlayer shadow reporting every source as
 * TRACK_MILLIS long. Commands go straight to onStartCommand with a track index extra, and the main
 * looper is then advanced 200 ms so preparation and its broadcasts complete. The end of a track is
 * reached by advancing the looper past the track length. State is checked through the service's
 * getters and through the newest STATE_CHANGED broadcast.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] uris = {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3"};
        // The same URI array fills both URI positions; the titles are A, B and C and every type is
        // FILE.
        expander.setTracks(uris, new String[]{"A", "B", "C"}, uris, new String[]{"FILE", "FILE", "FILE"});
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    /**
     * Commands that do not pick a track are given the index -1.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(Host.PACKAGE + "extra.TRACK_INDEX", index), 0, 1);
        // 200 ms of looper time lets the shadow player prepare and the service's broadcasts be
        // delivered before the assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void playToTheEnd() {
        // One second past TRACK_MILLIS takes the shadow player to the end of the track, so the
        // service handles its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1000));
    }

    /**
     * Reads the STATE extra of the newest STATE_CHANGED broadcast, e.g. "Playing" or "Stopped".
     */
    private String lastState() {
        java.util.List<Intent> states = host.broadcasts(Host.PACKAGE + "broadcast.STATE_CHANGED");
        return states.get(states.size() - 1).getStringExtra(Host.PACKAGE + "extra.STATE");
    }

    @Test
    public void controlsMoveAsTheyAreNamed() {
        command(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Playing", lastState());
        assertEquals("B", host.broadcasts(Host.PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED").get(0)
                .getStringExtra(Host.PACKAGE + "extra.NOW_PLAYING_TEXT"));
        assertEquals(Host.TRACK_MILLIS, service.getDuration());

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the same index after a pause resumes the track rather than changing it, so
        // TRACK_CHANGED is still counted once.
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, host.broadcasts(Host.PACKAGE + "broadcast.TRACK_CHANGED").size());

        command(service.getNextAction(), -1);
        assertEquals("C", service.getCurrentItem().title);
        command(service.getPreviousAction(), -1);
        assertEquals("B", service.getNowPlayingText());
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is 1, 2, 0 and the current track is B at index 1, so next goes to C at index 2
        // and then to A at index 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        command(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        command(service.getNextAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackEndFollowsTheRepeatModeAndStopAfterTrack() {
        // ONE_TRACK replays index 2 on completion instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2);
        playToTheEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // ALL_TRACKS wraps from the last track, index 2, to A at index 0.
        assertEquals("A", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off and stop-after-track set, the player stops at the end of A and stays on
        // index 0.
        service.setStopAfterTrack(true);
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());

        // Ending the last track with repeat off also stops, and the index stays at 2.
        command(service.getPlayAction(), 2);
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void anUnplayableTrackBroadcastsAnError() {
        // The shadow player throws an IOException when given track 0's source, so that track fails
        // to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(0)), new IOException("no decoder"));
        command(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The message is the unable_to_play_track string filled in with the track's title.
        assertEquals(host.app.getString(R.string.unable_to_play_track, "A"),
                host.broadcasts(Host.PACKAGE + "broadcast.ERROR").get(0).getStringExtra(Host.PACKAGE + "extra.ERROR_MESSAGE"));
    }
}
