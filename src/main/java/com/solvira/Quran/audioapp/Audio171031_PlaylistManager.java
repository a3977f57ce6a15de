package com.solvira.Quran.audioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands a playlist in a separate thread. Initiated from an explicit Intent.
 * Status is saved in shared preferences.
 * Broadcasts success or error in loading, expanding, or saving to any Receiver
 * with matching IntentFilter.
 *
 * Loading, expanding and saving can be cancelled with an Intent for {@link #ACTION_CANCEL}.
 *
 * This IntentService stops itself when all operations are done
 */
public class Audio171031_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.solvira.Quran.audioapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solvira.Quran.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.solvira.Quran.audioapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solvira.Quran.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_SUBTITLES_RES_ID = "com.solvira.Quran.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvira.Quran.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvira.Quran.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvira.Quran.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.solvira.Quran.audioapp.PlaylistManager.extra.STATUS";
    // Broadcasts
    public static final String BROADCAST_ERROR = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String TAG = "com.solvira.Quran.audioapp.Audio171031.PlaylistManager";
    /**
     * The preferences file is named after TAG, so changing TAG also changes getPrefix and leaves
     * the previously stored status behind.
     */
    private static final String SHARED_PREFERENCES_NAME = TAG;
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";
    /**
     * This is static so it outlives each service instance. The IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio171031_PlaylistManager() {
        // This name is used for the worker thread that runs onHandleIntent.
        super("Audio171031_PlaylistManager");

    }

    /**
     * Returns an Intent with default values to load a Playlist file.
     *
     * @param context  Context to use when creating the Intent
     * @param filename Name of the file that contains the Playlist
     * @return Intent for loading a Playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio171031_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats zero or less as no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Re-read the file every time
        return intent;
    }

    /**
     * Reads a playlist file into a PlaylistFile object
     * Uses the result to construct a Playlist object
     *
     * @param filename     Name of the playlist file
     * @param maxAgeMillis Maximum age of the file; zero or less accepts any age
     * @return A Playlist based on the PlaylistFile, or null if there are errors
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistFile();
        try {
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                // File was successfully loaded
                long ageMillis = now - this.loader.timestampMillis;
                // The age is measured from the moment the read started. A negative age,
                // meaning a timestamp in the future, is rejected unless there is no limit.
                // Example with the 24-hour default of 86,400,000 ms: a file written 2 hours
                // ago is FRESH, and one written 25 hours ago is STALE and gives a null result.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    result = new Playlist(this.loader, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent stores the result in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } else if (!this.loader.isCancelled()) {
                // The loader ended in ERROR without throwing.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Shared static read-status method. Reads the status from shared preferences.
     * Returns {@link PlaylistStatus#UNKNOWN} if no status has been saved yet.
     *
     * @param context The Context to use to read the shared preference.
     * @return The latest {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS))
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix() {
        return TAG + ".";
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist       The desired playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio171031_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Creates a PlaylistFile from the specified Playlist. Creates the file specified
     * by filename and writes the Playlist to it.
     *
     * @param playlist Playlist to be written to the file
     * @param filename Name of the file to create or overwrite.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            DataOutputStream wr = null;
            try {
                this.loader.state = Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS;
                try {
                    wr = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.loader.write(wr);
                    this.loader.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                } catch (IOException e) {
                    this.loader.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                    // The exception is rethrown so that the outer catch skips the SAVED broadcast.
                    throw e;
                } finally {
                    if (wr != null) {
                        // If flush or close throws, the exception reaches the outer catch and the
                        // save is reported as ERROR_SAVING. The file is closed even if flush throws.
                        try {
                            wr.flush();
                        } finally {
                            wr.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                Intent completedIntent = new Intent();
                completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(completedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The status must be set before broadcastError, because the error broadcast reads
        // this.status. This point is reached for a null playlist, a null or empty filename, or any
        // IOException from opening, writing, flushing or closing the file.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status and stores it in shared preferences.
     *
     * @param status The latest status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                // commit() writes synchronously. This runs on the worker thread, so the stored
                // status is current before the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that there is an error while loading, expanding, or saving
     *
     * @param filename   The name of the playlist file. Required for loading or saving.
     * @param playlistId The ID of the playlist. Required for expanding or saving.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent completedIntent = new Intent();
        completedIntent.setAction(BROADCAST_ERROR);
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the status name, which is the same string stored in shared
        // preferences.
        completedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            completedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(completedIntent);
    }

    /**
     * Returns the current Playlist, which may be newly expanded, or freshly loaded,
     * or may be out-of-date.
     *
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if {@code status} is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The Context to use to read the shared preference.
     * @return True if is expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if {@code status} is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The Context to use to read the shared preference.
     * @return True if the service is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from other
        // components without a service instance. A status such as LOADING stays stored if the
        // service stops before finishing.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if {@code status} is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The Context to use to read the shared preference.
     * @return True if the service is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left unmarked so that it can complete. Only loads that have not
        // started or are still running are flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (this.loader.state == Playlist.PlaylistFile.PlaylistFileState.NOT_STARTED || this.loader.state == Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS)) {
            this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.NOT_STARTED || this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.IN_PROGRESS)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, playlistId, filename;
        int filesResID, titlesResID, descriptionsResID, trackTypesResID;
        Resources res;
        boolean saveAfterExpanding;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent, and it is 24 hours, which is
                // 86,400,000 ms. createLoadIntent always supplies 0, which removes the age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        completedIntent.putExtra(EXTRA_STATUS, status.name());
                        completedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(completedIntent);
                    } else {
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        completedIntent.putExtra(EXTRA_FILENAME, filename);
                        completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(completedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The snapshot keeps the same playlist for the whole expansion even if
                // setCurrentPlaylist runs on another thread.
                Playlist original = currentPlaylist;
                if (original == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist;
                    playlistId = original.id;
                    // All four resource IDs are needed. A missing extra gives 0, which
                    // getStringArray cannot resolve.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_SUBTITLES_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. With SAVE_AFTER_EXPANDING set, it leads
                    // to ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                    } else if ((original != null) && ((res = getResources()) != null) &&
                            ((this.expander = new Playlist.PlaylistExpander(original.id, original.title)) != null)) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Carry the playlist's own properties over to the expanded playlist
                        this.expander.subtitle = original.subtitle;
                        this.expander.author = original.author;
                        this.expander.description = original.description;
                        this.expander.imageName = original.imageName;
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        playlist = null;
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist before currentPlaylist is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(completedIntent);
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Write a playlist
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses whatever currentPlaylist holds when this intent is handled. A null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because IntentService runs onHandleIntent for
        // one intent at a time; a cancel queued behind a running load or expand would only arrive
        // after that job had finished. The intent is still passed to super and queued, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is not reset anywhere in this class, so it stays set for the rest of this
            // service instance's life.
            cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
