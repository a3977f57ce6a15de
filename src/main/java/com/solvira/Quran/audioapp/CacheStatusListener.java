/*
 * Called by AudioCacheMap.setStatus, outside the map's lock, with the key and new status.
 */
package com.solvira.Quran.audioapp;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
