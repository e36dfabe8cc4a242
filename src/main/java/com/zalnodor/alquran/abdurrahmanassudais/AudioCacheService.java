/*
 * Keeps an in-memory map of audio items, keyed by source URI, inside an Android Service and
 * exposes it through the CacheManager methods, which forward to that map or return a fallback when
 * it is null. Downloading, saving and loading the map are handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services through explicit intents. Their results come back
 * as broadcasts to three inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. The receivers update the map and re-broadcast AudioCache actions. A load requested
 * while a save is running waits until that save ends.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by delegating to the cache field, so a client bound through
 * ServiceBinder talks to the service rather than to the map, and a map replaced by a load is
 * picked up by every delegating method.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Created in the constructor, replaced wholesale by a matching LOADED broadcast and set to
     * null in onDestroy, which is why each delegating method tests it for null.
     */
    CacheManager cache;
    /**
     * Set only when a matching load completes, and used by onDestroy as the save target; it stays
     * empty until a load succeeds.
     */
    String cacheFileName;
    // File to load once the running save has finished
    String pendingLoadName;
    /**
     * Client callback stored on the service rather than on the map, so it keeps working after a
     * load swaps the map; the relay listener attached to each map calls it after broadcasting the
     * status.
     */
    private CacheListener listener;
    /**
     * True from the moment saveCache starts AudioCacheSaver until a SAVED, CANCELLED or ERROR
     * broadcast with the matching name arrives; loadCache defers its request while this is true.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save in flight; saver results naming any other file are ignored. It is null
     * until onCreate sets it to "", and a null value never equals a name, so the first saveCache
     * is not blocked.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight, matched against the FILENAME extra of loader results in the same
     * way that pendingSaveFile is matched for saves.
     */
    private String pendingLoadFile;

    /**
     * Non-null only while registered; the null checks in onCreate and the resets in onDestroy keep
     * each receiver registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The map exists from construction, so the CacheManager methods work even before onCreate; the
     * pending save and load names stay null until onCreate.
     */
    public AudioCacheService() {
        super();
        cacheFileName = "";
        pendingLoadName = "";
        cache = new AudioCacheMap();
    }

    /**
     * Each of the three loader outcomes is acted on only when its FILENAME matches
     * pendingLoadFile, so a result for a load that a later loadCache call superseded is dropped
     * and leaves the loading state alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    cacheFileName = fileName;
                    // The parcelled map replaces the whole current map, so every delegating method
                    // now reads the loaded items; the cast requires the extra to be an
                    // AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUDIO_CACHE");
                    // If the file waiting behind a save is the one that just loaded, clearing it
                    // keeps the save receiver from loading the same file a second time.
                    if (fileName.equals(pendingLoadName)) pendingLoadName = "";
                    // The relay attached in onCreate belongs to the replaced map, so the same
                    // relay is attached to the new one; without it, status changes in the loaded
                    // map would reach neither the broadcast nor the client listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // Clearing pendingLoadFile lets a later loadCache with the same name through
                    // the equal-name check, which would otherwise skip it.
                    loading = false;
                    pendingLoadFile = "";
                }
                return;
            }

            // A cancelled load leaves the current map untouched; only the cancel broadcast and the
            // state reset happen.
            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadFile = "";
                }
                return;
            }

            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    // The generic error carries an empty FILE, so listeners cannot tell from it
                    // which load failed.
                    broadcastError();
                    loading = false;
                    pendingLoadFile = "";
                }
                return;
            }
        }
    }

    /**
     * Starts the load asynchronously and returns at once; the new map arrives later through
     * AudioCacheLoaderReceiver. Null or empty names are ignored.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        // Asking again for the file already being loaded does nothing, so repeated requests start
        // only one AudioCacheLoader. A different name replaces pendingLoadFile, and the earlier
        // load's result is then ignored. While a save runs, the name waits in pendingLoadName.
        if (cache != null && !fileName.equals(pendingLoadFile)) {
            if (saving) {
                pendingLoadName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
            loading = true;
            pendingLoadFile = fileName;
            startService(intent);
            // When the save receiver calls this with pendingLoadName itself, the slot is cleared
            // here, and the receiver clears it again after the call.
            if (fileName.equals(pendingLoadName)) pendingLoadName = "";
        }
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver. A repeat request for the name
     * being saved is ignored, but a different name starts another save and replaces
     * pendingSaveFile. For example, saveCache("a") then saveCache("b") leaves pendingSaveFile as
     * "b", so the SAVED broadcast for "a" is ignored and saving stays true until "b" reports.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (cache != null && !fileName.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
            saving = true;
            pendingSaveFile = fileName;
            startService(intent);
        }
    }

    /**
     * All three saver outcomes end the save in the same way: they clear the save state and then
     * start any deferred load. Only SAVED produces an AudioCache SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // saving must be false before loadCache runs; otherwise loadCache would park
                    // the name in pendingLoadName again, the next line would clear it, and the
                    // load would be lost.
                    saving = false;
                    pendingSaveFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    saving = false;
                    pendingSaveFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Turns FileDownloader progress into map status updates and AudioCache broadcasts. Any
     * broadcast whose FROM_URI is empty or not in the map is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This test stands outside the else-if chain below; an action can match only one of
            // the strings, so the effect is the same as a single chain.
            if ("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
                String toPath = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH", toPath);
                sendBroadcast(broadcast);
            }

            if ("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
                String toPath = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH");
                // The downloaded flag is set first, so by the time the status becomes DOWNLOADED
                // the item is already marked as downloaded.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                // AUTOPLAY travels from download() to FileDownloader and back, and is forwarded
                // here so a client can start playback once the file arrives.
                boolean autoplay = intent.getBooleanExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH", toPath);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            } else if ("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
                // A cancelled download only changes the item's status and sends no AudioCache
                // broadcast of its own.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            } else if ("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.Status.ERROR);
                // With a message, the error broadcast carries the message and the URI; without
                // one, it falls back to the generic error with an empty FILE.
                String msg = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.ERROR_MESSAGE", msg);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILE", fromUri);
                    sendBroadcast(broadcast);
                } else
                    broadcastError();
            }
        }
    }

    /**
     * Each delegating method answers with a neutral value (false, NONE, "" or CacheItem.empty())
     * when the map is null, as it is after onDestroy.
     */
    @Override
    public final boolean contains(String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if (cache != null) return cache.getStatus(fromUri);
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) return cache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) cache.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final String getAlternatePath(String fromUri) {
        if (cache != null) return cache.getAlternatePath(fromUri);
        return "";
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns "" when there is no map, so callers get an empty path rather than a null one.
     */
    @Override
    public final String createTempPath(String fromUri) {
        String s = "";
        if (cache != null) s = cache.createTempPath(fromUri);
        return s;
    }

    @Override
    public final String getCacheDirPath() {
        String s = "";
        if (cache != null) s = cache.getCacheDirPath();
        return s;
    }

    /**
     * The return value says whether deletion was accepted, not whether the file is gone. It is
     * false for a missing map, an empty URI or an uncached item. The actual delete runs in
     * FileDeleteTask and is reported later by a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!cache.isCached(fromUri)) return false;
        final String outputPath = cache.getFilePath(fromUri);
        // A cached item with no recorded path has nothing to delete, so this reports success
        // without changing its state.
        if (outputPath == null || outputPath.length() <= 0) return true;
        File outputFile = new File(outputPath);
        // If the file is already absent, the item is reset to READY at once, with no task and no
        // broadcast.
        if (!outputFile.exists()) {
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
        // The callback runs after the task finishes and reads the cache field at that later time.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean deleted) {
                if (deleted) {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.DELETED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH", outputPath);
                    sendBroadcast(broadcast);
                } else {
                    // The error text comes from a string resource with the file path filled in,
                    // and is sent with the URI so the client knows which item failed.
                    String err = getString(R.string.unable_to_delete_file, outputPath);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.ERROR_MESSAGE", err);
                    broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILE", fromUri);
                    sendBroadcast(broadcast);
                }
            }
        }).execute(outputPath);
        return true;
    }

    /**
     * Returns false only when nothing could start: no map, an empty URI or no network. It returns
     * true when the file was served from the cache or handed to FileDownloader, and later progress
     * arrives through FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        // With overwrite false, a cached item whose file still exists is marked READY and
        // announced as ALREADY_IN_CACHE. A cached item whose file is missing falls through to a
        // fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH", filePath);
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }
        // The network check comes after the cache check, so files already on disk are still served
        // when offline.
        if (!NetworkUtils.isAvailable()) return false;
        // QUEUED marks the wait before the downloader reports; FileDownloaderReceiver later moves
        // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // Creates the cache directory before the downloader writes into it; the mkdirs result is
        // not checked.
        File dir = new File(cache.getCacheDirPath());
        dir.mkdirs();

        // The temp path is stored as the item's file path before the download starts, so
        // getFilePath returns it during the download, and TO_PATH is read back from the map.
        String toPath = cache.createTempPath(fromUri);
        cache.setFilePath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", autoplay);
        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the cached-copy check above is skipped.
        intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }

    private final Handler handler = new Handler();

    /**
     * Sends the status as its enum name string; it is called by the relay listener attached to the
     * map.
     */
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.STATUS", status.name());
        broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Unlike the error broadcasts in deleteItem and FileDownloaderReceiver, this one carries no
     * message and an empty FILE.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, which is how clients reach the
     * CacheManager methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes sure a usable map exists, attaches the status relay, then registers the downloader,
     * saver and loader receivers.
     */
    @Override
    public void onCreate() {
        NetworkUtils.init(this);
        // The comparison with AudioCacheMap.EMPTY is by reference, so only that exact instance is
        // replaced here.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // The save state is reset when the receiver that clears it is registered, so a
                // fresh instance starts with no save in flight.
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) onward the overload with RECEIVER_NOT_EXPORTED is used, which keeps
     * broadcasts from other apps away from these receivers; older versions have only the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save never reaches
     * this instance's saver receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // pendingSaveFile was just reset to "", so this save is not blocked by the equal-name
        // check. If no load ever succeeded, cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);

        if (cache != null) {
            // Detaching the listener stops the map from calling back into a destroyed service
            // before the map reference is dropped.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here. SAVE_CACHE and
     * LOAD_CACHE use a fixed default file name when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.START"
        )) {

        } else if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.SAVE_CACHE"
        )) {
            String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
            // Both SAVE_CACHE and LOAD_CACHE default to this same name, so a save without a name
            // and a load without a name refer to the same file.
            if (fileName == null || fileName.length() == 0) fileName = "com.zalnodor.alquran.abdurrahmanassudais_cache.dat";
            saveCache(fileName);

        } else if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.LOAD_CACHE"
        )) {
            String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.zalnodor.alquran.abdurrahmanassudais_cache.dat";
            loadCache(fileName);

        } else if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.SET_ITEM"
        )) {

        } else if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.DOWNLOAD"
        )) {
            String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
            boolean overwrites = intent.getBooleanExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", false);
            // The boolean result of download is dropped; callers learn the outcome only through
            // the AudioCache broadcasts.
            download(fromUri, overwrites, autoplay);

        } else if (action.equals(
                "com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.DELETE"
        )) {
            String fromUri = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start requests are pending.
        return Service.START_NOT_STICKY;
    }

}
