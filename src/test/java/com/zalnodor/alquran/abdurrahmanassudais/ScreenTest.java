/*
 * Drives the Audio169793 activity end to end: Robolectric sets up the activity, and settle runs
 * every service it started through Host and advances the main looper one second, so broadcasts,
 * playlist loading and playback reach the screen. Taps, options-menu clicks and context-menu items
 * act as the user. Results are checked on the AudioService and AudioCacheService instances Host
 * holds, on views, toasts and dialogs, and on the intents and broadcasts the shadow application
 * records. There is no saved playlist at first launch, so setUp already goes through load,
 * NOT_FOUND, expand and save.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String MANAGER = Host.PACKAGE + "Audio169793.PlaylistManager.broadcast.";
    private Host host;
    private ActivityController<Audio169793> controller;
    private Audio169793 screen;
    private AudioService player;

    @Before
    public void setUp() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio169793.class).setup();
        screen = controller.get();
        // The same AudioService instance the activity binds to, through the binder Host
        // registered.
        player = host.service(AudioService.class);
        settle();
    }

    private void settle() {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /**
     * The group id picks the action and the item id is the track index, e.g. group 6 with item 0
     * opens track info for the first track. Only the main looper is idled, so services the item
     * starts stay queued for the test to inspect.
     */
    private void contextMenu(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays out the list at 1080 by 1920 so its child rows exist before one is
     * fetched.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /**
     * Takes the next started activity, which must be ACTION_SEND, and returns its text.
     */
    private String sharedText() {
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListAppearsAfterLoadNotFoundExpandAndSave() {
        // STATUS NOT_FOUND on the first PLAYLIST_NOT_LOADED shows no playlist file existed before
        // the expand.
        assertEquals("NOT_FOUND", host.broadcasts(MANAGER + "PLAYLIST_NOT_LOADED").get(0)
                .getStringExtra(Host.PACKAGE + "PlaylistManager.extra.STATUS"));
        assertEquals(1, host.broadcasts(MANAGER + "PLAYLIST_EXPANDED").size());
        assertEquals(ManagerStatus.SAVED, Audio169793_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), "Audio169793_playlist.json").exists());
        assertEquals(screen.getString(R.string.Audio169793_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("Ya-Sin", ((TextView) row(1)).getText());
        // Four rows, one per entry in the expanded resource arrays.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        // The cache loaded its state from the activity's own file name.
        assertEquals("Audio169793_cache.dat", host.service(AudioCacheService.class).cacheFileName);
    }

    @Test
    public void aRowTapAndTheButtonsDriveThePlayer() {
        // Play with no track chosen starts the first track.
        click(R.id.play);
        assertEquals("Al-Fatiha", player.getNowPlayingText());
        row(1).performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals("Ya-Sin", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // Two steps back from Al-Ikhlas go through Ya-Sin to Al-Fatiha.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Al-Fatiha", player.getNowPlayingText());
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // After stop the title view is empty.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void theSeekBarShowsThePositionAndADragSeeks() {
        row(0).performClick();
        settle();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's max is the track length in ms; 180000 ms shows as "3:00".
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        assertEquals("3:00", text(R.id.time_total));
        // A drag marked as from the user moves to 60000 ms and seeks the player; the time label
        // then starts with "1:0", since at least a minute has passed.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        settle();
        assertTrue(player.getCurrentPosition() >= 60000);
        assertEquals("1:0", text(R.id.time_current).substring(0, 3));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The options menu sets a mode directly rather than cycling it.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // Each tap on the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        menu(R.id.repeat_mode_single);
        click(R.id.indicator_shuffle);

        // The chosen modes survive a refresh, and the shuffle mode is stored in the AudioActivity
        // preferences under PLAYLIST_MODE.
        menu(R.id.refresh);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", screen.getSharedPreferences(Host.PACKAGE + "AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsTheListeningText() {
        menu(R.id.share);
        // With no track playing, the share text names only the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        row(0).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Al-Fatiha https://recitations.example.org/sudais/001.mp3", sharedText());
        // Group 4 shares the track given as the item id, here index 2, rather than the one
        // playing.
        contextMenu(4, 2);
        assertEquals("Listening to Al-Ikhlas https://recitations.example.org/sudais/112.mp3", sharedText());
    }

    @Test
    public void trackInfoShowsTheTrackAndSurvivesARecreate() {
        contextMenu(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al-Fatiha", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Surah 1, The Opening", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        // A track with no artist hides the artist heading.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());

        // After a recreate, the dialog's title, description and showing flag are kept and the
        // dialog is shown again.
        screen = controller.recreate().get();
        settle();
        assertEquals("Al-Fatiha", screen.trackInfoTitle);
        assertEquals("Surah 1, The Opening", screen.trackInfoDescription);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Al-Fatiha", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
    }

    @Test
    public void ringtoneStopsWhenStorageIsRefusedAndReachesTheServiceOnceGranted() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        contextMenu(3, 0);
        // The ringtone action asks for storage with request code 3; a denied answer must start no
        // service.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Once permission is granted, the same item starts SetRingtoneService with the track and
        // the alarm ringtone type.
        shadowOf(host.app).grantPermissions(storage);
        contextMenu(3, 0);
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Al-Fatiha", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void downloadCancelAndDeleteReachTheCache() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "https://recitations.example.org/sudais/036.mp3";
        // Group 12 on track 1 queues its download and starts an intent carrying the track's URI.
        contextMenu(12, 1);
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(uri, download.getStringExtra(Host.PACKAGE + "extra.FROM_URI"));
        // Group 11 on track 3 starts no service.
        contextMenu(11, 3);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The status is forced to DOWNLOADING so group 13 has a running download to cancel, which
        // it does by starting FileDownloader's CANCEL action.
        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
        contextMenu(13, 1);
        assertEquals(Host.PACKAGE + "FileDownloader.action.CANCEL", shadowOf(host.app).getNextStartedService().getAction());

        // A real file is created at the cache path and the item marked downloaded, so group 19's
        // delete has something to remove; it removes the file and broadcasts DELETED once.
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(uri, true);
        contextMenu(19, 1);
        assertFalse(file.exists());
        assertEquals(1, host.broadcasts(Host.PACKAGE + "AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void refreshShowsTheSpinnerWhileItExpandsAndSaves() {
        // Clicked without settle, so the refresh spinner can be seen while the expand is still
        // pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        View spinner = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
        assertNotNull(spinner);
        settle();
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        // Two expands: the one at first launch and this refresh.
        assertEquals(2, host.broadcasts(MANAGER + "PLAYLIST_EXPANDED").size());
        assertEquals(ManagerStatus.SAVED, Audio169793_PlaylistManager.readStatus(host.app));
        // Nothing has been played, so going to the current track only shows the no_current_track
        // toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
