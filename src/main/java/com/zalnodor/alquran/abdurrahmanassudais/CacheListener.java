package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * Told of every status change of a track in the audio cache.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
