package com.solvira.Quran.audioapp;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, whether that file is
 * stored, and the state of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean stored;
    public Status status = Status.READY;
    public int progress;

    /** The item given for a key that the map lacks. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
