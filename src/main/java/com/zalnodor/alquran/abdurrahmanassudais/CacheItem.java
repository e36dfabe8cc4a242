package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * One track's entry in the audio cache: the file it is downloaded to, whether that download
 * finished, and where the track stands now.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    /**
     * The shared entry handed out for a track the cache does not hold; nobody changes it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
