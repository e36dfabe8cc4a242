/*
 * Keeps each track's download state keyed by the track's URI, and tells one listener when a status
 * actually changes. Reads never add an entry: getItem, getStatus and getFilePath fall back to the
 * shared empty CacheItem, while every setter and readFrom go through obtain, which creates the
 * entry on first use. writeTo and readFrom define one binary record layout, which writeToParcel
 * wraps in a byte array. Paths are built in a folder under external storage from the URI's last
 * path segment.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map, from track URI to CacheItem. Setting anything on a URI the map does not
 * hold yet adds it. It travels as a parcel to AudioCacheSaver and back from AudioCacheLoader, and
 * the saved file holds the same bytes as the parcel.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    /**
     * Shared and never changed: AudioCacheService replaces it before it sets a listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The cache folder, under external storage, where the app needs no permission for its own
     * folder.
     */
    private static final String CACHE_FOLDER =
            "Android/data/com.zalnodor.alquran.abdurrahmanassudais/cache/audio";

    /**
     * A HashMap, so writeTo emits entries in iteration order; readFrom does not depend on that
     * order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Null until set; setStatus then changes the entry without telling anyone.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored entry, or stores and returns a fresh one (empty path, not downloaded,
     * NONE, progress 0) for a URI seen for the first time.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A URI counts as cached only through its downloaded flag, whatever its status says.
        return (item != null) && item.downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        // An unknown URI yields NONE from the empty item and adds no entry.
        return getItem(fromUri).status;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        // Only real changes notify: setting the same status again, or NONE on a brand-new entry,
        // calls no listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    /**
     * The track's own file name in the cache folder.
     */
    @Override
    public String getAlternatePath(String fromUri) {
        // Same folder and sanitized name as createTempPath, without its hash prefix.
        return new File(getCacheDirPath(), fileName(fromUri)).getPath();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        // Progress is stored first so a listener called from setStatus already sees the new value
        // through getItem.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Never null.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The file a download goes to: the track's file name behind a hash of its whole URI, so
     * tracks of one name from different places do not meet.
     */
    @Override
    public String createTempPath(String fromUri) {
        // A URI ending in /001.mp3 gives <cache folder>/<hex of the URI's hashCode>_001.mp3.
        return new File(getCacheDirPath(),
                Integer.toHexString(fromUri.hashCode()) + "_" + fileName(fromUri)).getPath();
    }

    @Override
    public String getCacheDirPath() {
        // Resolves to the external storage root plus CACHE_FOLDER.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    private static String fileName(String fromUri) {
        // The last segment comes back decoded, so .../My%20Track.mp3 gives My Track.mp3 and then
        // My_Track.mp3; a URI with no path segment gives track.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "track";
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    void writeTo(DataOutput out) throws IOException {
        // The count comes first so readFrom knows how many records follow; the field order here
        // must match readFrom exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            // Status is stored by enum name, so a renamed constant makes an existing file fail in
            // valueOf.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    void readFrom(DataInput in) throws IOException {
        // Entries are merged into what the map already holds; a count of zero or below reads
        // nothing more.
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = obtain(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // An unknown name makes valueOf throw IllegalArgumentException, which AudioCacheLoader
            // reports as ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An IOException here, such as writeUTF rejecting a string over 65535 encoded bytes,
        // becomes IllegalStateException because writeToParcel cannot throw checked exceptions.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // One length-prefixed byte array, which createFromParcel reads back with createByteArray.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // A fresh map, so the listener never crosses the parcel and stays null.
            AudioCacheMap map = new AudioCacheMap();
            try {
                map.readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
