/*
 * Tests AudioCacheService through its action intents and its bound interface. A download runs in
 * the foreground and broadcasts the status changes QUEUED, DOWNLOADING and DOWNLOADED. It then
 * fires the autoplay PendingIntent and fills the cache. A repeat request is answered from the
 * cache, a failed one marks the entry ERROR, and a delete acts only on stored entries. The
 * constants here are shared with AudioCacheFilesTest, which imports PREFIX.
 */
package com.solvira.Quran.audioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends HostTestBase {

    static final String PREFIX = "com.solvira.Quran.audioapp.AudioCache.";
    static final String FROM_URI = "com.solvira.Quran.audioapp.extra.FROM_URI";
    static final String TO_PATH = "com.solvira.Quran.audioapp.extra.TO_PATH";
    final byte[] body = "recitation".getBytes();

    /**
     * Builds an action intent aimed at the service, with the URI in FROM_URI.
     */
    Intent cache(String action, String uri) {
        return new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class).putExtra(FROM_URI, uri);
    }

    AudioCacheService run(Intent intent) {
        AudioCacheService service = (AudioCacheService) host.start(intent);
        host.run();
        return service;
    }

    /**
     * Collects the STATUS extra of every STATUS_CHANGE broadcast, in the order sent.
     */
    List<String> statusChanges() {
        List<String> changes = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            if ((PREFIX + "broadcast.STATUS_CHANGE").equals(broadcast.getAction())) {
                changes.add(broadcast.getStringExtra("com.solvira.Quran.audioapp.extra.STATUS"));
            }
        }
        return changes;
    }

    @Test
    public void downloadFillsTheCacheInTheForegroundOnce() throws Exception {
        String url = serve("/1.mp3", 200, "audio/mpeg", body);
        // With AUTOPLAY set, the service is expected to send this once the file is ready, and its
        // "play" action is checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        AudioCacheService service = (AudioCacheService) host.start(cache("DOWNLOAD", url)
                .putExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY", true)
                .putExtra("com.solvira.Quran.audioapp.extra.AUTOPLAY_INTENT", autoplay));
        // Checked before run(): the service is in the foreground as soon as the download is
        // started and is expected to leave it when the work is done.
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
        host.run();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        String path = new File(service.audioCacheMap.getFolder(), "1.mp3").getPath();
        assertEquals(path, last(PREFIX + "broadcast.DOWNLOADING").getStringExtra(TO_PATH));
        assertEquals(path, last(PREFIX + "broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isAvailable(url));
        assertTrue(shadow.isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The same URL again is answered with ALREADY_IN_CACHE, so the server still counts only
        // one request.
        run(cache("DOWNLOAD", url));
        assertEquals(path, last(PREFIX + "broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(1, requests.get());
        assertTrue(shadow.isForegroundStopped());

        // With no active network, download() returns false, starts nothing and stays out of the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "?2", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void aFailedDownloadMarksTheEntryAndReportsTheMessage() throws Exception {
        // The server answers 404, and the ERROR broadcast's message is expected to carry that
        // code.
        String url = serve("/gone.mp3", 404, "text/plain", body);

        AudioCacheService service = run(cache("DOWNLOAD", url));

        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertTrue(last(PREFIX + "broadcast.ERROR").getStringExtra("com.solvira.Quran.audioapp.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesAStoredFileOnly() throws Exception {
        String url = serve("/1.mp3", 200, "audio/mpeg", body);
        AudioCacheService service = run(cache("DOWNLOAD", url));
        String path = service.getFilePath(url);

        // An unknown key gives no DELETED broadcast.
        run(cache("DELETE", url + "?unknown"));
        assertNull(last(PREFIX + "broadcast.DELETED"));
        run(cache("DELETE", url));

        Intent deleted = last(PREFIX + "broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(url));
        // Deleting removes the file but keeps the entry, which goes back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void aBoundClientUsesTheCacheAndHearsEachStatusChange() throws Exception {
        String url = serve("/1.mp3", 200, "audio/mpeg", body);
        // The binder gives the service itself, used here only through the CacheCallback interface.
        @SuppressWarnings("unchecked")
        CacheCallback cache = ((CacheBinder<AudioCacheService>) host.bind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        // The listener records the status name for this URL and the bare key for any other.
        cache.setListener((key, status) -> heard.add(key.equals(url) ? status.name() : key));

        assertTrue(cache.downloadFile(url));
        host.run();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertTrue(cache.isAvailable(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(new File(cache.getFilePath(url)).exists());

        assertTrue(cache.delete(url));
        host.run();
        assertFalse(cache.isAvailable(url));
        // After the three download statuses, the fourth heard is READY, from the delete.
        assertEquals("READY", heard.get(3));
    }
}
