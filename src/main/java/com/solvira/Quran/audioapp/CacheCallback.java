package com.solvira.Quran.audioapp;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface CacheCallback {
    boolean hasEntry(String key);

    CacheItem getItem(String key);

    boolean isAvailable(String key);

    String getFilePath(String key);

    boolean download(String fromURI, boolean shouldOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromURI);

    boolean delete(String key);

    void setStored(String key, boolean isStored);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    /** The listener hears every status change of the current map. */
    void setListener(CacheStatusListener listener);
}
