/*
 * Checks Playlist's next and previous index arithmetic for each repeat mode, with and without a
 * shuffle order, on a three-track playlist built fresh for each test. next takes an advance type:
 * AUTOMATIC for a track that ended, MANUAL for a skip. Where there is nowhere to go, next and
 * previous return -1 and the current index stays where it was.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Passing a shuffle order switches the playlist to SHUFFLE with that order; with none it stays
     * sequential.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, Integer... shuffleOrder) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] names = {"a", "b", "c"};
        expander.setTracks(names, names, names, new String[]{"FILE", "FILE", "FILE"});
        Playlist p = expander.build();
        p.repeatMode = repeat;
        if (shuffleOrder.length > 0) {
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            p.shuffleOrder = new ArrayList<>(Arrays.asList(shuffleOrder));
        }
        return p;
    }

    @Test
    public void sequentialStopsAtTheEndsWhenRepeatIsOff() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        // From a fresh playlist the first next gives index 0.
        assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.next(Playlist.AdvanceType.AUTOMATIC));
        // At index 2 with repeat off, next returns -1 and the index stays at 2.
        assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void oneTrackHoldsOnlyTheAutomaticAdvance() {
        Playlist p = playlist(Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // ONE_TRACK holds only on AUTOMATIC; a MANUAL next moves on, and past the last track gives
        // -1 as with OFF.
        assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(-1, p.next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void allTracksWrapsBothWays() {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        // With order 2, 0, 1, next walks 2, 0, 1 and then gives -1 at the end; previous from 1
        // goes back to 0.
        Playlist p = playlist(Playlist.RepeatMode.OFF, 2, 0, 1);
        assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // With ALL_TRACKS, previous from 2, the first in the order, wraps to 1, the last.
        assertEquals(1, p.previous());

        // Whatever order shuffle picks must be a permutation of 0 to 2.
        p.shuffle();
        ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
    }
}
