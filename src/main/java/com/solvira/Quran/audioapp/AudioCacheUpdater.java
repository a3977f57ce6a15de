package com.solvira.Quran.audioapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in the map of a cache file that is no longer current, and saves that
 * file. Like the saver it is started for the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    static final String ACTION_SET_DOWNLOADED = "com.solvira.Quran.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solvira.Quran.audioapp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.solvira.Quran.audioapp.extra.KEY";
    static final String EXTRA_PATH = "com.solvira.Quran.audioapp.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The map is the one published for the file, else the one in the file, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0 && !cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                }
                map.setFileName(key, new File(path).getName());
                map.setStored(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastResult(saved, intent);
    }
}
