package com.solvira.Quran.audioapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's file of that name.
 * It is started for the foreground, so it goes there at once.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.solvira.Quran.audioapp.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    /** Written by the main thread in onDestroy, read by the worker thread. */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory("service")
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null && !cancelled) {
            try {
                map.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastResult(saved, intent);
    }

    /**
     * Broadcasts SAVED, ERROR or, once the service has been stopped, CANCELLED, each named after
     * this service's class and carrying the request's extras.
     */
    final void broadcastResult(boolean saved, Intent request) {
        String result = cancelled ? "CANCELLED" : saved ? "SAVED" : "ERROR";
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
