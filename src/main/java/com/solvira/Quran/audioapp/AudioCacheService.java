/*
 * Keeps a map of cached audio entries keyed by source URI, downloads missing entries through
 * FileDownloader, and saves or loads that map through the AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Commands come in as onStartCommand actions or as calls through the
 * CacheBinder returned by onBind, and results go out as local broadcasts. The four inner receivers
 * registered in onCreate take the helper services' broadcasts and update the current
 * AudioCacheMap, the pendingDownloads set and the activeDownloads counter. When that counter drops
 * to zero, the map is saved if it changed and the foreground notification is removed. Maps pass
 * between this service and the loader or saver through the static cacheMaps registry, keyed by
 * cache filename.
 */
package com.solvira.Quran.audioapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback {

    /**
     * Every incoming and outgoing broadcast goes through this manager; it is set in onCreate, so
     * the receivers and broadcast methods rely on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Reacts to FileDownloader broadcasts for downloads started by download(). It keeps entry
     * status, the pending set, the active counter and the progress notification in step with each
     * transfer.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String referencedFilename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current when the cache filename stamped on it by download() is
            // still currentFilename. An empty name matches an empty currentFilename, while a null
            // name never matches.
            final boolean isCurrent = (referencedFilename != null && referencedFilename.equals(currentFilename));
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                // The URI must be non-empty and either belong to the current file or already have
                // an entry in the current map; any other broadcast is ignored.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || audioCacheMap.hasEntry(fromURI))) {
                    String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                    audioCacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // pendingDownloads is a set, so a URI already added by download() is not
                    // duplicated here.
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            } else if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || audioCacheMap.hasEntry(fromURI)) {
                        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        audioCacheMap.setStored(fromURI, true);
                        audioCacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag and PendingIntent were put on the download request by
                        // download() and come back on this broadcast. The PendingIntent is fired
                        // only once the entry is marked stored, and a cancelled PendingIntent is
                        // ignored.
                        if (intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pass
                                }
                            }
                        }
                        // A current-file download always counts as pending; a download for another
                        // file counts only if its URI is in the set. This must be worked out
                        // before the URI is removed below, because isPending would be false
                        // afterwards. Completions that do not count never lower activeDownloads.
                        boolean wasPending = true;
                        if (!isCurrent && !isPending(fromURI)) {
                            wasPending = false;
                        }
                        // An empty set is replaced by null; addPendingDownload and isPending both
                        // accept null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // The counter is clamped at zero. When the last active download ends,
                            // the map is saved if it changed, and stopForeground(true) removes the
                            // download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file must also be recorded in that
                    // file. AudioCacheUpdater is started for it with the cache filename, URI key
                    // and target path. This runs whether or not the current map also had the
                    // entry.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        if (referencedFilename != null && referencedFilename.length() > 0 && fromURI != null && fromURI.length() > 0 && path != null && path.length() > 0) {
                            Intent setDownloadedIntent = new Intent("com.solvira.Quran.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, so the explicit
                            // filename, key and path set below replace any values of the same
                            // name.
                            setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.solvira.Quran.audioapp.extra.AUDIO_CACHE_FILENAME", referencedFilename);
                            setDownloadedIntent.putExtra("com.solvira.Quran.audioapp.extra.KEY", fromURI);
                            setDownloadedIntent.putExtra("com.solvira.Quran.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                // Only the last path segment is shown in the notification. For example,
                // "/files/audio/001.mp3" becomes "001.mp3"; if there is no forward slash, a
                // backslash is tried, and a name with neither is kept whole.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || audioCacheMap.hasEntry(fromURI))) {
                    long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String filename = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                    if (filename == null) {
                        filename = "";
                    } else {
                        int slashAt = filename.lastIndexOf('/');
                        if (slashAt < 0) {
                            slashAt = filename.lastIndexOf('\\');
                        }
                        if (slashAt >= 0) {
                            filename = filename.substring(slashAt + 1);
                        }
                    }
                    // The byte counts are cast to int because setProgress takes ints. The builder
                    // is shared with download(), so this notification reuses its title, icon and
                    // channel.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || audioCacheMap.hasEntry(fromURI))) {
                    // The status is set for every matching entry, but the pending set and counter
                    // change only for current or pending downloads, as in the downloaded branch.
                    audioCacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || audioCacheMap.hasEntry(fromURI))) {
                    audioCacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                    String errorString = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
                    // An empty or missing message still produces an ERROR broadcast, just with an
                    // empty ERROR_MESSAGE extra.
                    if (errorString != null && errorString.length() > 0) {
                        broadcastError(errorString);
                    } else {
                        broadcastError();
                    }

                    // Cleanup after an error matches the cancelled branch, so a failed download
                    // also releases its slot in activeDownloads.
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver results. Only results for the file in savingFilename are used;
     * others are ignored. Each outcome clears savingFilename and then starts any load that was
     * held back in onStartCommand while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on a successful save, so after a cancel or error
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again. It is
                    // the time the save was requested, so changes made while it ran still count.
                    lastSaveTime = intent.getLongExtra("com.solvira.Quran.audioapp.extra.TIMESTAMP", 0);
                    broadcastSaved(filename);
                    savingFilename = "";

                    // loadFile runs before pendingLoadFilename is cleared, so it sees
                    // savingFilename already empty; loadFile also clears the pending name itself
                    // when it matches.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in progress, or empty when no save runs. saveFile sets it,
     * and the saver receiver and onDestroy clear it.
     */
    private String savingFilename;

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file's map into the
     * current file and removes the other file. An ordinary load is used only if it matches
     * loadingFilename, and it then becomes the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheMap merger = null;
                        // If the loaded file is the current file, merger stays null and the merge
                        // branch does nothing.
                        if (!filename.equals(currentFilename)) {
                            merger = getCacheMap(filename);
                        }
                        if (merger != null) {
                            merger.deleteListener = mapListener;
                            merger.statusListener = statusListener;
                            // The current map is passed to merger's merge. merger then becomes the
                            // current map, registered under currentFilename rather than under the
                            // loaded file's name.
                            if (merger != audioCacheMap && audioCacheMap != null) {
                                merger.merge(audioCacheMap);
                            }
                            audioCacheMap = merger;
                            putCacheMap(currentFilename, audioCacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted in the background, and the delete
                            // result is not used.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {

                                    }
                                }).execute(path);
                            }
                            // Flags the merged file in preferences so that isNotFound reports it
                            // from now on, and its registry entry is dropped below.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Bumping lastChangeTime makes the next saveIfChanged write the merged
                            // map under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // setCurrentFile runs while loadingFilename still equals filename. If the
                        // registry has no map for it, the loadFile call inside setCurrentFile is
                        // skipped instead of starting a second load. Clearing loadingFilename only
                        // afterwards keeps that order.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored; only a failed ordinary load of
                // loadingFilename is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or empty when no load runs; loadFile sets it and the loader
     * receiver clears it.
     */
    private String loadingFilename;

    /**
     * Handles AudioCacheUpdater results for downloads that were written into a cache file other
     * than the current one. A pending key releases its slot in activeDownloads just as a completed
     * current download does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solvira.Quran.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solvira.Quran.audioapp.extra.PATH");

                    if (intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pass
                            }
                        }
                    }

                    // A key that is not pending still gets its DOWNLOADED broadcast, but the
                    // counter and pending set are left alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solvira.Quran.audioapp.extra.KEY");
                // A cancel or error for a key that is not pending is ignored entirely.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solvira.Quran.audioapp.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of cache maps by cache filename. It is static, so it outlives any one service
     * instance, and it is created lazily as a ConcurrentHashMap by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** sets a boolean flag in shared preferences for using with merge and delete
     */
    private static void markNotFound(Context context, String filename) {
        // A null or empty name is ignored. apply() writes the flag in the background under
        // "notfound_" plus the filename, in the "AudioCacheService" preferences.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putBoolean("notfound_" + filename, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * filename must be non-null; an empty name, or a file never flagged by markNotFound, gives
     * false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service is tracking; null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() that have not yet completed, been cancelled or failed. Each
     * end event lowers it, and it is clamped at zero.
     */
    private int activeDownloads;

    /**
     * Creates the set lazily, matching the rule that an empty set is held as null.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * The builder is created once and reused, so the foreground notification in download() and the
     * progress updates share one notification on the "audio_cache" channel; onCreate creates that
     * channel on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Attached to whichever map is current. Each status change marks the cache as changed for
     * saveIfChanged, broadcasts the change and forwards it to the listener set through
     * setListener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Receives delete results from a map and turns them into DELETED or per-file ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Millisecond timestamps compared by hasChangedSinceSave. For example, a change at 1000 and a
     * save requested at 1200 give no unsaved change, while another change at 1300 gives one again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Built at field initialisation, which works because mapListener is declared above and already
     * set. statusListener is attached later in onCreate.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);
    /**
     * Empty means no cache file is current. download() stamps this name on each request so that
     * the receivers can tell current downloads from others.
     */
    String currentFilename = "";
    private CacheStatusListener listener;

    /**
     * A load asked for while a save was running; the saver receiver starts it once the save ends.
     */
    private String pendingLoadFilename = "";

    public static void putCacheMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored, and a null map removes the entry instead of storing it.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, an unknown key, or before anything has been
        // registered.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }
    /**
     * Saves only the current map under currentFilename, and only when a change is newer than the
     * last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(currentFilename, audioCacheMap);
        }
    }

    private void saveFile(String filename, AudioCacheMap map) {
        // Nothing happens for a missing name or map, or while this same file is already being
        // saved. The intent carries only the filename and request time, while the map itself is
        // put in the static registry under that filename.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.solvira.Quran.audioapp.extra.FILENAME", filename);
            intent.putExtra("com.solvira.Quran.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void save(String filename) {
        saveFile(filename, audioCacheMap);
    }

    /**
     * Sets up broadcasting and the notification channel, then makes sure a usable current map
     * exists and registers the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY map is replaced by a fresh one, so statusListener is never
        // attached to the static EMPTY instance.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(mapListener);
        }
        audioCacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, and onDestroy sets the field back
        // to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderListenerFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            downloaderListenerFilter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            downloaderListenerFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            downloaderListenerFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            downloaderListenerFilter.addAction(FileDownloader.BROADCAST_ERROR);
            downloaderListenerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderListenerFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverListenerFilter = new IntentFilter("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverListenerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverListenerFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderListenerFilter = new IntentFilter("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderListenerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderListenerFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterListenerFilter = new IntentFilter("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.SAVED");
            updaterListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterListenerFilter.addAction("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.ERROR");
            updaterListenerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterListenerFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be non-null. Actions not listed here are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing beyond bringing the service up, which runs onCreate and registers the
        // receivers.
        if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.START")) {
            // pass
        } else if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.SAVE_CACHE")) {
            boolean isValid = true;
            String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
            // Fall back to the current file
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                } else {
                    isValid = false;
                }
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
            // something changed since the last successful save.
            boolean hasChanged = true;
            if (intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.ONLY_IF_CHANGED", false)) {
                hasChanged = hasChangedSinceSave();
            }

            if (isValid && hasChanged) {
                save(filename);
            }
        } else if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FILENAME");
            // Fall back to the current file
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // A null or empty name, when there is also no current file, makes loadFile do nothing.
            // While a save runs, the load waits in pendingLoadFilename until the save has ended.
            if (savingFilename != null && savingFilename.length() > 0) {
                pendingLoadFilename = filename;
            } else {
                loadFile(filename);
            }
        } else if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent is optional and may be null; download() then adds no
            // AUTOPLAY_INTENT extra.
            String fromURI = intent.getStringExtra("com.solvira.Quran.audioapp.extra.FROM_URI");
            boolean shouldOverwrite = intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.OVERWRITE", false);
            boolean shouldAutoPlay = intent.getBooleanExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY_INTENT");

            download(fromURI, shouldOverwrite, shouldAutoPlay, autoplayIntent);
        } else if (action.equals("com.solvira.Quran.audioapp.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.solvira.Quran.audioapp.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service, through which clients reach the
        // public methods directly.
        return new CacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

   @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
       if (downloaderReceiver != null) {
           localBroadcastManager.unregisterReceiver(downloaderReceiver);
           downloaderReceiver = null;
       }
       if (saverReceiver != null) {
           localBroadcastManager.unregisterReceiver(saverReceiver);
           saverReceiver = null;
           savingFilename = "";
       }
       if (loaderReceiver != null) {
           localBroadcastManager.unregisterReceiver(loaderReceiver);
           loaderReceiver = null;
           loadingFilename = "";
       }
       if (updaterReceiver != null) {
           localBroadcastManager.unregisterReceiver(updaterReceiver);
           updaterReceiver = null;
       }

       // savingFilename has already been cleared, so this save is not blocked by a save that was
       // still running.
       saveIfChanged();

       // The map may stay reachable through the static registry, so its listeners are detached to
       // stop it calling back into this destroyed service.
       if (audioCacheMap != null) {
           audioCacheMap.statusListener = null;
           audioCacheMap.deleteListener = null;
       }
       audioCacheMap = null;

        super.onDestroy();
    }

    /**
     * This and the next setters do nothing once onDestroy has cleared the map.
     */
    public final void setStored(String filename, boolean isStored) {
        if (audioCacheMap != null) {
            audioCacheMap.setStored(filename, isStored);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(filename, status);
        }
    }

    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    public final void setProgress(String filename, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(filename, progress);
        }
    }

    /** Broadcast transfer status.
     *
     */

    final void broadcastStatusChange(String filename, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.solvira.Quran.audioapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already cached, in place of starting a download.
     */
    final void broadcastAlreadyInCache(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.solvira.Quran.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.solvira.Quran.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.solvira.Quran.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.solvira.Quran.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT, like the incoming filters registered in
     * onCreate.
     */
    final void broadcastError(String message) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        broadcastError("");
    }

    /**
     * Same action as broadcastError, with the affected key in the FILE extra so that receivers can
     * tell which entry failed.
     */
    final void broadcastErrorFor(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.solvira.Quran.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvira.Quran.audioapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solvira.Quran.audioapp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Strictly newer only: a change stamped in the same millisecond as the save request does
        // not count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    final void loadFile(String filename) {
        // A null or empty name, or a repeat of the file already loading, is ignored. Only one load
        // is tracked at a time, so a new name replaces loadingFilename and results for the earlier
        // file are then ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solvira.Quran.audioapp.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Makes filename current, reusing its registered map if there is one. With overwrite, the map
     * that was current is passed to the registered map's merge. Without a registered map, an empty
     * map is registered and a load is requested for it.
     */
    final void setCurrentFile(String filename, boolean overwrite) {
        AudioCacheMap map = getCacheMap(filename);
        // Example: a file with no registered map gets a new empty map straight away, so lookups
        // work while the loader reads it in. loadFile skips the request if that file is already
        // loading.
        if (map == null) {
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = statusListener;
            putCacheMap(filename, audioCacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (overwrite && audioCacheMap != null && map != audioCacheMap) {
                map.merge(audioCacheMap);
            }
            audioCacheMap = map;
        }
        currentFilename = filename;
    }

    public final boolean hasEntry(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.hasEntry(key);
        }
        return false;
    }
    /**
     * After onDestroy, these lookups return fixed defaults: false, CacheItem.empty() or an empty
     * path.
     */
    public final CacheItem getItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isAvailable(final String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isAvailable(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(key);
        }
        return "";
    }

    public final boolean delete(final String key) {
        // A delete needs a non-empty key, a current map, a network connection and an entry the map
        // reports as available. If any of these is missing it returns false and changes nothing.
        if (audioCacheMap != null && key != null && key.length() > 0 && ConnectivityUtil.isConnected() && audioCacheMap.isAvailable(key)) {
            final String path = audioCacheMap.getFilePath(key);
            // The delete may end after the service is destroyed or another file is current, so
            // its result goes to the map that holds the entry.
            final AudioCacheMap map = audioCacheMap;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setStored(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    // Returns before the reset below; the entry is reset only in the callback, and
                    // only if the delete succeeds.
                    return true;
                }
                // File is already gone; only the entry needs to be reset
                audioCacheMap.setStored(key, false);
                audioCacheMap.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already cached, or a download was started. It
     * returns false for a null or empty URI, with no map, or when offline. The counter and the
     * foreground notification are raised only when a download starts.
     */
    public final boolean download(String fromURI, boolean shouldOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, so asking twice never starts a second
        // transfer or raises the counter twice.
        if (isPending(fromURI)) {
            return true;
        }
        if (audioCacheMap != null && fromURI != null && fromURI.length() > 0) {
            if (!shouldOverwrite && audioCacheMap.isAvailable(fromURI)) {
                String fullPath = audioCacheMap.getFilePath(fromURI);
                // An entry the map reports as available whose file is gone falls through and is
                // downloaded again.
                if (new File(fullPath).exists()) {
                    audioCacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, fullPath);
                    return true;
                }
            }
            if (ConnectivityUtil.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter goes up together with startForeground, so every started download is
                // matched by one end event that lowers the counter and stops the foreground state
                // at zero.
                activeDownloads++;
                AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);
                audioCacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                String folder = audioCacheMap.getFolder();
                // Creates the cache folder if needed; the result of mkdirs is not checked.
                new File(folder).mkdirs();
                // The target file name is recorded in the entry before the request is built, so
                // the path sent to the downloader comes from the map.
                String fileName = audioCacheMap.createFileName(fromURI);
                audioCacheMap.setFileName(fromURI, fileName);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromURI);
                downloaderIntent.putExtra(FileDownloader.EXTRA_TO_PATH, audioCacheMap.getFilePath(fromURI));
                downloaderIntent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY", autoplay);
                // The current cache filename goes with the request, so the receivers can later
                // decide whether the result belongs to the current file.
                downloaderIntent.putExtra("com.solvira.Quran.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // shouldOverwrite only decides whether the cached-file shortcut above is skipped;
                // the downloader is always given false here.
                downloaderIntent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloaderIntent);
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }
}
