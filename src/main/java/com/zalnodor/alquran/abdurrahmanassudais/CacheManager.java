package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * The audio cache: one CacheItem per track URI, its files in one cache folder.
 */
public interface CacheManager {
    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    String getFilePath(String fromUri);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    String getAlternatePath(String fromUri);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    CacheItem getItem(String fromUri);

    void setListener(CacheListener listener);

    String createTempPath(String fromUri);

    /**
     * Not getCacheDir, which AudioCacheService, a Context, already has with another return type.
     */
    String getCacheDirPath();
}
