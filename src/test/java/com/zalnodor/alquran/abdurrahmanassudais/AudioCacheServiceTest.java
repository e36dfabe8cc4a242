/*
 * Drives AudioCacheService through its start intents in a Robolectric runtime, with Host acting
 * for Android and a local HttpServer serving the tracks. Each helper builds an action intent and
 * hands it straight to onStartCommand. It then lets Host.run execute every service that intent
 * starts, so the download, delete, save or load has finished and its broadcasts are recorded
 * before any assertion runs. The tests check the per-URI status, the files on disk and the
 * broadcasts in several cases: successful downloads, HTML and refused answers, a cancel in
 * mid-stream, saving and loading back, and no active network.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the actions the cache broadcasts; a test appends the event name, e.g. BROADCAST +
     * "DOWNLOADED".
     */
    private static final String BROADCAST = Host.PACKAGE + "AudioCache.broadcast.";
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Host keeps one instance per plain service, so the services Host.run starts for the
        // cache's intents reach this same object.
        cache = host.service(AudioCacheService.class);
        // Arguments come in threes of path, content type and body; /page.mp3 has an audio name but
        // answers with an HTML type, which the error test expects to fail.
        server = Host.server("/one.mp3", "audio/mpeg", "first track", "/two.mp3", "audio/mpeg", "second",
                "/page.mp3", "text/html; charset=utf-8", "<html></html>");
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port that setUp bound.
        server.stop(0);
    }

    /**
     * The extra key is the package prefix plus "extra." plus the given name, e.g. "FROM_URI" or
     * "FILENAME"; the start id is always 1.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(Host.PACKAGE + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(Host.PACKAGE + "extra." + extra, value);
        cache.onStartCommand(intent, 0, 1);
        // Runs every service the command started, and what those start in turn, until none remain,
        // so the action's effects are complete on return.
        host.run();
    }

    /**
     * Returns the full URI on the local server, which is also the key every later cache query uses
     * for that track.
     */
    private String download(String path) {
        String uri = Host.url(server, path);
        start("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadsTracksIntoTheCacheFolderOnceAndDeletesThem() throws Exception {
        String one = download("/one.mp3");
        String two = download("/two.mp3");
        for (String uri : new String[]{one, two}) {
            File file = new File(cache.getFilePath(uri));
            assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
            assertTrue(file.exists());
            assertTrue(cache.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        }
        // The stored bytes must match the served body exactly.
        assertEquals("first track", new String(java.nio.file.Files.readAllBytes(new File(cache.getFilePath(one)).toPath()), "UTF-8"));
        assertEquals(2, host.broadcasts(BROADCAST + "DOWNLOADED").size());

        // A repeat download of a cached URI answers ALREADY_IN_CACHE with the same URI and no new
        // transfer, so the DOWNLOADED count stays at two.
        download("/one.mp3");
        assertEquals(one, host.broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(Host.PACKAGE + "extra.FROM_URI"));
        assertEquals(2, host.broadcasts(BROADCAST + "DOWNLOADED").size());

        String path = cache.getFilePath(one);
        start("DELETE", "FROM_URI", one);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(one));
        // After a delete the item is still known to the cache, back at READY rather than removed.
        assertEquals(CacheItem.Status.READY, cache.getStatus(one));
        assertEquals(one, host.broadcasts(BROADCAST + "DELETED").get(0).getStringExtra(Host.PACKAGE + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerAndRefusedConnectionEndInError() throws Exception {
        String page = download("/page.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // A server with no paths is started only to claim a free port; stopping it leaves a URL
        // whose connection is refused.
        HttpServer closed = Host.server();
        String refused = Host.url(closed, "/gone.mp3");
        closed.stop(0);
        start("DOWNLOAD", "FROM_URI", refused);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(refused));
        // Two ERROR broadcasts: one for the HTML answer and one for the refused connection.
        assertEquals(2, host.broadcasts(BROADCAST + "ERROR").size());
        assertFalse(cache.isCached(page) || cache.isCached(refused));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Sends 1000 bytes with a response length of 0, so the body is streamed, then signals
        // sending and blocks up to ten seconds on release before writing more; the download is
        // therefore mid-transfer when the cancel arrives.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                sending.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String uri = Host.url(server, "/long.mp3");
        Intent download = new Intent(Host.PACKAGE + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(Host.PACKAGE + "extra.FROM_URI", uri);
        cache.onStartCommand(download, 0, 1);
        // The downloader is driven by hand rather than through Host.run, so its transfer runs
        // while the test thread stays free to send the cancel to this same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Delivers the intent that the cache's DOWNLOAD command started.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertTrue(sending.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(Host.PACKAGE + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(Host.PACKAGE + "extra.FROM_URI", uri);
        downloader.onStartCommand(cancel, 0, 2);
        // The cancel is delivered before release, so the second write reaches a download that is
        // already cancelled.
        release.countDown();
        // Polls every 20 ms for up to ten seconds, idling the main looper each round so whatever
        // the downloader posted there reaches the cache.
        for (long end = System.currentTimeMillis() + 10000;
             cache.getStatus(uri) != CacheItem.Status.CANCELLED && System.currentTimeMillis() < end; Host.idle())
            Thread.sleep(20);
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // A cancelled transfer must not report DOWNLOADED.
        assertTrue(host.broadcasts(Host.PACKAGE + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        String one = download("/one.mp3");
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals(1, host.broadcasts(BROADCAST + "SAVED").size());

        // A separately built service, not Host's instance, so its state can only come from the
        // saved file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(Host.PACKAGE + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra(Host.PACKAGE + "extra.FILENAME", "test_cache.dat");
        other.onStartCommand(load, 0, 1);
        // Runs the services that LOAD_CACHE started.
        host.run();
        assertEquals("test_cache.dat", other.cacheFileName);
        assertTrue(other.isCached(one));
        assertEquals(cache.getFilePath(one), other.getFilePath(one));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(one));
    }

    @Test
    public void aLoadAskedDuringASaveStartsWhenTheSaveEnds() {
        String one = download("/one.mp3");
        Intent save = new Intent(Host.PACKAGE + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        save.putExtra(Host.PACKAGE + "extra.FILENAME", "test_cache.dat");
        // SAVE_CACHE is started but not run, so the save is still pending when LOAD_CACHE arrives
        // with start id 2.
        cache.onStartCommand(save, 0, 1);
        Intent load = new Intent(Host.PACKAGE + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra(Host.PACKAGE + "extra.FILENAME", "test_cache.dat");
        cache.onStartCommand(load, 0, 2);
        // While the save is pending, no AudioCacheLoader may have been started: the load is held
        // back.
        for (Intent started : shadowOf(host.app).getAllStartedServices())
            assertFalse(AudioCacheLoader.class.getName().equals(started.getComponent().getClassName()));
        // Running the queued work lets the held load start after the save, giving exactly one
        // LOADED broadcast.
        host.run();
        assertEquals(1, host.broadcasts(BROADCAST + "LOADED").size());
        assertEquals("test_cache.dat", cache.cacheFileName);
        assertTrue(cache.isCached(one));
    }

    @Test
    public void withoutNetworkDownloadIsRefusedAndDeleteStillWorks() {
        String cached = download("/two.mp3");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on the shadow reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        String uri = download("/one.mp3");
        // Without a network the URI is not even added to the cache.
        assertFalse(cache.contains(uri));
        // Only the first download, made while online, sent a DOWNLOADING broadcast.
        assertEquals(1, host.broadcasts(Host.PACKAGE + "FileDownloader.broadcast.DOWNLOADING").size());

        String path = cache.getFilePath(cached);
        // deleteItem is called directly rather than through an intent and must return true for a
        // cached item even offline; host.run then carries out whatever it started before the file
        // is checked.
        assertTrue(cache.deleteItem(cached));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(cached));
    }
}
