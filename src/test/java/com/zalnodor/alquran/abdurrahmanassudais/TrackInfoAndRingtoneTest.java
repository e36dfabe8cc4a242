/*
 * Tests two pieces against local HTTP servers from Host: ShoutcastInfoTask, which turns a status
 * page into listener counts, bitrate and song title, and SetRingtoneService, which downloads a
 * track and makes it the alarm sound. Each test stops its servers in a finally block so a failed
 * assertion does not leave ports open. Task results are read only after Host.idle() has drained
 * pending work.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    private final Host host = new Host();

    /**
     * A one-element array lets the lambda hand the callback's value out; reading it before
     * Host.idle() would still give null.
     */
    private ShoutcastInfo fetch(String uri) {
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        new ShoutcastInfoTask(info -> result[0] = info).execute(uri);
        Host.idle();
        return result[0];
    }

    @Test
    public void shoutcastTaskReadsTheStatusPage() throws Exception {
        // The asserts show the body read in order as current, online, peak, max, unique listeners
        // and bitrate, then the title, which keeps its own comma.
        HttpServer one = Host.server("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Surah Ya-Sin, part 2</body></html>");
        HttpServer two = Host.server("/7.html", "text/html", "<html><body>0,0,3,100,0,64,</body></html>");
        HttpServer bad = Host.server("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        try {
            // The server answers at /7.html while the URL given ends in /;stream.mp3, yet the
            // counts come back filled in.
            ShoutcastInfo info = fetch(Host.url(one, "/;stream.mp3"));
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(40, info.peakListeners);
            assertEquals(500, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Surah Ya-Sin, part 2", info.getSongTitle());
            info = fetch(Host.url(two, "/"));
            assertEquals(0, info.online);
            assertEquals(64, info.bitrate);
            assertEquals("", info.getSongTitle());
            // A body that is not a status line yields the shared empty instance, so identity is
            // checked rather than field values.
            assertSame(ShoutcastInfo.empty(), fetch(Host.url(bad, "/")));
        } finally {
            one.stop(0);
            two.stop(0);
            bad.stop(0);
        }
    }

    private void setAlarm(AudioItem item) {
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "tracks")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on the test thread, so the download and broadcasts
        // are done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void setRingtoneServiceMakesATrackTheAlarmSound() throws Exception {
        HttpServer server = Host.server("/tone.mp3", "audio/mpeg", "tone");
        try {
            setAlarm(new AudioItem(Host.url(server, "/tone.mp3"), "Tone", "", AudioItem.Type.FILE));
        } finally {
            server.stop(0);
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = host.app.getContentResolver().openInputStream(alarm)) {
            // 't' is the first byte of the served body "tone".
            assertEquals('t', in.read());
        }
        try (Cursor c = host.app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Alarms/", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        assertEquals(1, host.broadcasts(SetRingtoneService.RINGTONE_SET).size());

        // A missing file must give one ERROR broadcast and leave the earlier alarm URI in place.
        setAlarm(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.FILE));
        assertEquals(1, host.broadcasts(SetRingtoneService.ERROR).size());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
