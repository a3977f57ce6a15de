/*
 * Tests Audio171031_PlaylistManager's save, load, expand and cancel actions and the static status
 * checks other components use. Each test starts from a one-track playlist set as current. Actions
 * are started through the Host and run to the end, then the status stored in shared preferences
 * and the last broadcasts are checked. The cancel and status tests need a load or expansion that
 * stays under way. A load reads a named pipe that blocks until it is written, and an expansion
 * blocks while the test holds the AssetManager's lock. awaitWorkerIn polls the worker thread's
 * stack to know when either has reached that point.
 */
package com.solvira.Quran.audioapp;

import static com.solvira.Quran.audioapp.Audio171031_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class PlaylistManagerTest extends HostTestBase {

    private Playlist playlist;

    @Before
    public void makePlaylist() {
        // Every field is set so the load test can check that each one survives a save and a load.
        playlist = new Playlist("pl-1", "Juz Amma");
        playlist.subtitle = "Part 30";
        playlist.author = "Reciter";
        playlist.description = "Short surahs";
        playlist.imageName = "cover.png";
        playlist.tracks.add(new Playlist.Track("114.mp3", "An-Nas", "Mankind", "audio"));
        // The playlist is made current before each test, so ACTION_SAVE has something to write.
        setCurrentPlaylist(playlist);
    }

    private Intent manager(String action, String filename) {
        return new Intent(action, null, app, Audio171031_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private void run(Intent intent) {
        host.start(intent);
        host.run();
    }

    private Intent expandIntent() {
        // Expands from the resource arrays of files, titles, descriptions and track types; the
        // test expects one track per file, three here.
        return manager(ACTION_EXPAND, null)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_SUBTITLES_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        run(manager(ACTION_SAVE, "list"));

        // readStatus gives the status the manager stored in shared preferences.
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertEquals("list", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("list").length() > 0);

        // With no current playlist, the save fails with ERROR_SAVING and writes no file.
        setCurrentPlaylist(null);
        run(manager(ACTION_SAVE, "other"));

        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        assertEquals("ERROR_SAVING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void loadGivesBackEverythingThatWasSaved() {
        run(manager(ACTION_SAVE, "list"));
        setCurrentPlaylist(null);

        // The current playlist was cleared after the save, so the load has to rebuild it from the
        // file.
        run(createLoadIntent(app, "list"));

        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals("pl-1", last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        // Loading also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals("Juz Amma Part 30 Reciter Short surahs cover.png", loaded.title + " " + loaded.subtitle + " "
                + loaded.author + " " + loaded.description + " " + loaded.imageName);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(1, loaded.tracks.size());
        assertEquals("114.mp3 An-Nas Mankind audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void loadReportsMissingInvalidAndStaleFiles() throws Exception {
        run(createLoadIntent(app, "missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
        assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // An empty file name gives ERROR_LOADING, not NOT_FOUND.
        run(createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertEquals("ERROR_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        // Three bytes that are not a saved playlist make the load fail with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("damaged", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        run(createLoadIntent(app, "damaged"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));

        run(manager(ACTION_SAVE, "list"));
        setCurrentPlaylist(null);
        // Sleeping 20 ms makes the file older than the 5 ms max age, so the load reports STALE and
        // leaves no current playlist.
        Thread.sleep(20);
        run(manager(ACTION_LOAD, "list").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandMakesOneTrackPerFileAndCanSaveTheResult() {
        // Expansion replaces the tracks but keeps the current playlist's subtitle, author,
        // description and image. With SAVE_AFTER_EXPANDING set, it also saves under the given file
        // name.
        run(expandIntent().putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("pl-1", last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals(3, expanded.tracks.size());
        Playlist.Track track = expanded.tracks.get(1);
        assertEquals("track2.mp3 Track 2 Second track audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals("Part 30 Reciter Short surahs cover.png", expanded.subtitle + " " + expanded.author + " "
                + expanded.description + " " + expanded.imageName);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        setCurrentPlaylist(null);
        run(createLoadIntent(app, "expanded"));
        assertEquals(3, getCurrentPlaylist().tracks.size());

        // Expanding with no current playlist fails with ERROR_EXPANDING.
        setCurrentPlaylist(null);
        run(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
        assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    /** Waits until the manager's worker thread is inside the named method. */
    private void awaitWorkerIn(String method) throws InterruptedException {
        // The worker's looper is a private field, so it is read by reflection to reach its thread.
        Looper looper = ReflectionHelpers.getField(host.get(Audio171031_PlaylistManager.class), "mServiceLooper");
        // Polls every 5 ms and has no time limit, so it waits for as long as the worker takes to
        // get there.
        while (!Arrays.toString(looper.getThread().getStackTrace()).contains(method)) {
            Thread.sleep(5);
        }
    }

    /** Starts a load of a named pipe: it stays under way until writeTo(pipe). */
    private File startLoadUnderWay() throws Exception {
        File pipe = app.getFileStreamPath("pipe");
        pipe.getParentFile().mkdirs();
        // mkfifo makes a named pipe, and opening it to read blocks until a writer opens it. The
        // test needs a system that has mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.start(createLoadIntent(app, "pipe"));
        // Waits until the worker is blocked opening the pipe.
        awaitWorkerIn("FileInputStream.open");
        return pipe;
    }

    /** Writes the playlist in one piece, which the pipe takes whole however soon the reader stops. */
    private void writeTo(File pipe) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written to a buffer first, so the whole playlist goes into the pipe in one write.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(bytes.toByteArray());
        }
    }

    /**
     * Starts an expansion while the test holds the AssetManager's lock: the worker waits for it
     * on reading the arrays, so the expansion is under way until the caller releases the lock.
     */
    private void startExpansionUnderWay() throws Exception {
        host.start(expandIntent());
        awaitWorkerIn("AssetManager");
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() throws Exception {
        File pipe = startLoadUnderWay();
        // The cancel is sent while the load is blocked; writing then lets the open finish, and the
        // load ends as CANCELLED_LOADING.
        host.start(manager(ACTION_CANCEL, null));
        writeTo(pipe);
        host.run();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(last(BROADCAST_PLAYLIST_LOADED));

        // Holding the AssetManager's monitor keeps the expansion blocked until the cancel has been
        // sent.
        synchronized (app.getResources().getAssets()) {
            startExpansionUnderWay();
            host.start(manager(ACTION_CANCEL, null));
        }
        host.run();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertEquals("CANCELLED_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(last(BROADCAST_PLAYLIST_EXPANDED));
        // The cancelled expansion leaves the playlist that was current before it in place.
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void statusChecksTellWhatTheServiceStoredToAnotherComponent() throws Exception {
        // A separate ContextWrapper reads the stored status as another component would.
        ContextWrapper other = new ContextWrapper(app);
        File pipe = startLoadUnderWay();
        // During a load, only the loading check is true.
        assertTrue(isLoadingOrExpanding(other));
        assertFalse(isSavingOrExpanding(other));
        assertFalse(isExpanding(other));
        writeTo(pipe);
        host.run();
        assertEquals(PlaylistStatus.FRESH, readStatus(other));
        assertFalse(isLoadingOrExpanding(other));

        synchronized (app.getResources().getAssets()) {
            startExpansionUnderWay();
            // During an expansion, both checks that include expanding are true.
            assertTrue(isExpanding(other));
            assertTrue(isSavingOrExpanding(other));
        }
        host.run();
        // Once the lock is released, the expansion finishes and stores EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, readStatus(other));
        assertFalse(isExpanding(other));
    }
}
