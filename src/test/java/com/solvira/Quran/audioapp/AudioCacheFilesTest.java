/*
 * Tests how AudioCacheService keeps its cache map in named files in app storage. The cases are
 * saving after a download, skipping a save when nothing changed, loading in a fresh Host as if in
 * a new process, recording a download under the file that was current when it began, merging
 * another file's entries, and queueing a load behind a save. Each test binds or starts the service
 * through the Host, then calls host.run() to drain queued work before it checks broadcasts.
 * newProcess clears the static cache maps for the names used, so maps kept in memory by one test
 * do not reach the next.
 */
package com.solvira.Quran.audioapp;

import static com.solvira.Quran.audioapp.AudioCacheServiceTest.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class AudioCacheFilesTest extends HostTestBase {

    /**
     * Extra key the cache actions use for the map file name; saved() and the LOADED checks read it
     * back from broadcasts.
     */
    private static final String FILENAME = "com.solvira.Quran.audioapp.extra.FILENAME";
    private final byte[] body = "recitation".getBytes();

    @Before
    public void newProcess() {
        // putCacheMap(name, null) drops the map held statically for each name, so a later use of
        // that name has to read it from its file.
        for (String name : Arrays.asList("first", "second", "old")) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService current(String filename) {
        // Binds the service, switches it to the named map file and drains the queued work, so the
        // switch is done before the caller downloads or queries.
        AudioCacheService service = ((CacheBinder<AudioCacheService>) host.bind(new Intent(app, AudioCacheService.class))).getService();
        service.setCurrentFile(filename, false);
        host.run();
        return service;
    }

    private Intent cache(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class).putExtra(FILENAME, filename);
    }

    private String saved() {
        // last() gives null when no SAVED broadcast has come, so saved() is null when nothing was
        // saved.
        Intent saved = last(PREFIX + "broadcast.SAVED");
        return saved == null ? null : saved.getStringExtra(FILENAME);
    }

    @Test
    public void theCacheIsSavedAfterTheLastDownloadAndLoadedInANewProcess() throws Exception {
        String url = serve("/1.mp3", 200, "audio/mpeg", body);
        AudioCacheService service = current("first");
        service.downloadFile(url);
        host.run();
        assertEquals("first", saved());
        assertTrue(app.getFileStreamPath("first").exists());

        host.broadcasts.clear();
        // ONLY_IF_CHANGED is set and nothing has changed since the save above, so no SAVED
        // broadcast is expected.
        host.start(cache("SAVE_CACHE", "first").putExtra("com.solvira.Quran.audioapp.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertNull(saved());

        // A new Host and cleared static maps make the next load come from the saved file, not from
        // memory.
        host = new Host();
        newProcess();
        service = (AudioCacheService) host.start(cache("LOAD_CACHE", "first"));
        host.run();
        assertEquals("first", last(PREFIX + "broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isAvailable(url));
        assertEquals(new java.io.File(service.audioCacheMap.getFolder(), "1.mp3").getPath(), service.getFilePath(url));

        // A name with no saved file gives an ERROR broadcast.
        host.start(cache("LOAD_CACHE", "nothing"));
        host.run();
        assertNotNull(last(PREFIX + "broadcast.ERROR"));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        // The handler blocks on this semaphore, holding the transfer open until the current file
        // has been switched.
        Semaphore release = new Semaphore(0);
        String url = serve("/1.mp3", exchange -> {
            try {
                release.acquire();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AudioCacheService service = current("first");
        service.downloadFile(url);
        // Waits for the downloader's DOWNLOADING broadcast, so the switch below happens
        // mid-transfer.
        host.await("com.solvira.Quran.audioapp.FileDownloader.broadcast.DOWNLOADING");
        service.setCurrentFile("second", false);
        release.release();
        host.run();

        assertNotNull(last("com.solvira.Quran.audioapp.AudioCacheUpdater.broadcast.SAVED"));
        assertNotNull(last(PREFIX + "broadcast.DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished entry went into first's file, not into the map of second, which is now
        // current.
        assertFalse(service.isAvailable(url));

        // Dropping first's in-memory map makes current("first") reload it from its file, where the
        // download is expected to be recorded.
        AudioCacheService.putCacheMap("first", null);
        assertTrue(current("first").isAvailable(url));
    }

    @Test
    public void mergeAndDeleteBringsAnotherFilesEntriesIn() throws Exception {
        String url = serve("/1.mp3", 200, "audio/mpeg", body);
        current("old").downloadFile(url);
        host.run();
        AudioCacheService service = current("first");
        assertFalse(service.isAvailable(url));

        // MERGE_AND_DELETE loads old into the current map (first) and then removes old's file, so
        // isNotFound reports it missing afterwards.
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "old")
                .putExtra("com.solvira.Quran.audioapp.extra.MERGE_AND_DELETE", true));
        host.run();

        assertEquals("old", last(PREFIX + "broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isAvailable(url));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old"));
    }

    @Test
    public void aLoadThatComesDuringASaveRunsAfterIt() {
        current("first");
        host.broadcasts.clear();

        host.start(cache("SAVE_CACHE", "first"));
        host.start(cache("LOAD_CACHE", "first"));
        // Both intents have been sent while the save is still queued, and the test expects a
        // single started-service entry, not two.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        host.run();

        // actions() keeps only the last part of each action, so SAVED and LOADED broadcasts from
        // different prefixes look alike, two per step here. Both SAVED come before any LOADED, so
        // the load waited for the save.
        assertEquals(Arrays.asList("SAVED", "SAVED", "LOADED", "LOADED"), actions());
    }
}
