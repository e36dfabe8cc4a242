/*
 * Runs Audio169793_PlaylistManager, an IntentService, one intent at a time and reads back the
 * status it records, covering the expand, save, load and cancel paths and their broadcasts.
 * Robolectric's controller gives each intent a fresh service instance, and the main looper is then
 * idled so the broadcasts are recorded. The current playlist is static and shared across tests, so
 * setUp clears it. Expanding needs a playlist already set, so expandAndSave seeds one before
 * sending the resource array ids.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named by this prefix plus "action." or "broadcast." and the event
     * name.
     */
    private static final String MANAGER = Host.PACKAGE + "Audio169793.PlaylistManager.";
    private static final String EXTRA = Host.PACKAGE + "PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Static state would otherwise carry over from an earlier test.
        Audio169793_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(MANAGER + "action." + action, null, host.app, Audio169793_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Builds, creates and handles the intent on a new instance, idles so the broadcasts are
     * recorded, then returns the status the manager stored.
     */
    private ManagerStatus run(Intent intent) {
        Robolectric.buildIntentService(Audio169793_PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
        return Audio169793_PlaylistManager.readStatus(host.app);
    }

    /**
     * maxAge, in milliseconds, is compared with the saved file's age and decides between FRESH and
     * STALE.
     */
    private ManagerStatus load(String fileName, long maxAge) {
        return run(intent("LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private ManagerStatus expandAndSave() {
        // EXPAND works on the current playlist, so one is seeded here; without it the expand ends
        // in ERROR_EXPANDING, as the last test shows.
        Audio169793_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(host.app).build());
        return run(intent("EXPAND", "test_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio169793_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio169793_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio169793_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio169793_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsTheTracksSavesAndLoadsThemBackFresh() {
        // A seed built the same way must still match the expanded playlist under isSameAs once its
        // tracks are filled.
        Playlist seed = new Playlist.PlaylistExpander(host.app).build();
        assertEquals(ManagerStatus.SAVED, expandAndSave());
        Playlist expanded = Audio169793_PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.Audio169793_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        // The fourth track, index 3, is typed as a live stream by the resource arrays.
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertTrue(seed.isSameAs(expanded));
        assertEquals(1, host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(1, host.broadcasts(MANAGER + "broadcast.PLAYLIST_SAVED").size());
        assertTrue(new File(host.app.getFilesDir(), "test_playlist.json").exists());

        // Loaded right after saving, well within a minute, so the status is FRESH.
        assertEquals(ManagerStatus.FRESH, load("test_playlist.json", 60000));
        Playlist loaded = Audio169793_PlaylistManager.getCurrentPlaylist();
        // Loading replaces the current playlist with a new object whose items and timestamp equal
        // the saved ones.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertTrue(loaded.isSameAs(expanded));
        // A playlist with a different id and title must not match.
        assertFalse(loaded.isSameAs(new Playlist.PlaylistExpander("other", "Other").build()));
        assertEquals(1, host.broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED").size());
    }

    @Test
    public void loadTellsStaleMissingAndUnnamedFiles() throws Exception {
        expandAndSave();
        // Sleeping 20 ms makes the saved file older than the 5 ms max age, so the load reports
        // STALE.
        Thread.sleep(20);
        assertEquals(ManagerStatus.STALE, load("test_playlist.json", 5));
        assertEquals(ManagerStatus.NOT_FOUND, load("missing.json", 60000));
        // Index 1 because STALE sent the first PLAYLIST_NOT_LOADED; the second one carries
        // NOT_FOUND.
        assertEquals("NOT_FOUND", host.broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").get(1)
                .getStringExtra(EXTRA + "STATUS"));
        // An empty name is an error rather than NOT_FOUND: it adds the only ERROR broadcast here,
        // and the PLAYLIST_NOT_LOADED count stays at two.
        assertEquals(ManagerStatus.ERROR_LOADING, load("", 60000));
        assertEquals(2, host.broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").size());
        assertEquals(1, host.broadcasts(MANAGER + "broadcast.ERROR").size());
        assertTrue(host.broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void cancelBeforeLoadAndExpandWithoutPlaylistEndInTheirErrors() {
        expandAndSave();
        IntentServiceController<Audio169793_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio169793_PlaylistManager.class, intent("LOAD", "test_playlist.json")).create();
        // The CANCEL reaches the same instance through onStartCommand before its queued LOAD is
        // handled, so the load records CANCELLED_LOADING.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        manager.handleIntent();
        assertEquals(ManagerStatus.CANCELLED_LOADING, Audio169793_PlaylistManager.readStatus(host.app));

        Audio169793_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(ManagerStatus.ERROR_EXPANDING, run(intent("EXPAND", "test_playlist.json")));
        // Index 1 because the cancelled load sent the first ERROR broadcast in this test.
        assertEquals("ERROR_EXPANDING", host.broadcasts(MANAGER + "broadcast.ERROR").get(1)
                .getStringExtra(EXTRA + "STATUS"));
    }
}
