/*
 * Tests FileDownloader, which fetches a URI to a file and reports each step by broadcast. It
 * covers progress reports on a 5 MiB body, naming the file from the URI when the target is a
 * folder, and skipping an existing file when overwrite is off. It also covers errors for missing
 * parameters, HTTP failures and refused MIME types, and cancelling by URI. Every broadcast is
 * expected to echo the request's cache file name and source URI.
 */
package com.solvira.Quran.audioapp;

import static com.solvira.Quran.audioapp.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class FileDownloaderTest extends HostTestBase {

    private static final String EXTRA_CACHE = "com.solvira.Quran.audioapp.extra.AUDIO_CACHE_FILENAME";
    /**
     * 5 MiB is large enough for two progress reports; the fixed seed below gives the same bytes on
     * every run.
     */
    private final byte[] body = new byte[5 * 1024 * 1024];

    {
        new Random(7).nextBytes(body);
    }

    private Intent request(String from, File to) {
        // A null target leaves TO_PATH out of the intent.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_CACHE, "cache");
        return to == null ? intent : intent.putExtra(EXTRA_TO_PATH, to.getPath());
    }

    private void run(Intent intent) {
        host.start(intent);
        host.run();
    }

    @Test
    public void downloadReportsProgressAndWritesTheServedBytes() throws Exception {
        String url = serve("/audio/sura.mp3", 200, "audio/mpeg", body);
        File to = new File(app.getFilesDir(), "copy.mp3");

        run(request(url, to));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = last(BROADCAST_PROGRESS);
        // Reports come every 2 MiB read; a read may fill less than the 8 KiB buffer, so the
        // second comes within two buffers past 4 MiB.
        long bytes = progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
        assertTrue(bytes >= 4 * 1024 * 1024 && bytes < 4 * 1024 * 1024 + 2 * 8192);
        // TOTAL_BYTES is expected to be the length the server sent in its headers.
        assertEquals(body.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        for (Intent broadcast : host.broadcasts) {
            assertEquals("cache", broadcast.getStringExtra(EXTRA_CACHE));
            assertEquals(url, broadcast.getStringExtra(EXTRA_FROM_URI));
        }
        assertEquals(to.getPath(), last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));

        // With a folder as the target, the file takes the URI's last segment, sura.mp3, and a
        // second request reaches the server.
        run(request(url, app.getCacheDir()));
        assertEquals(new File(app.getCacheDir(), "sura.mp3").getPath(), last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(2, requests.get());

        host.broadcasts.clear();
        // With overwrite off and the file already present, only DOWNLOADED is broadcast and the
        // server gets no new request.
        run(request(url, to).putExtra(EXTRA_OVERWRITE, false));
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals(2, requests.get());
    }

    @Test
    public void errorsAreReportedWithoutAFile() throws Exception {
        File to = new File(app.getFilesDir(), "copy.mp3");
        // An intent with no FROM_URI is reported as invalid parameters.
        run(new Intent(app, FileDownloader.class).putExtra(EXTRA_TO_PATH, to.getPath()));
        assertEquals(app.getString(R.string.error_invalid_parameters), last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        run(request(serve("/missing.mp3", 404, "text/plain", new byte[1]), to));
        assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));

        // The served type carries a charset parameter, and the test expects text/html to be
        // refused all the same.
        run(request(serve("/page.mp3", 200, "text/html; charset=utf-8", body), to).putStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES, new java.util.ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        assertNull(last(BROADCAST_DOWNLOADED));
        // None of the failed requests leaves a file at the target.
        assertFalse(to.exists());
    }

    @Test
    public void cancelForTheSameUriStopsTheDownloadAndOtherUrisAreIgnored() throws Exception {
        Semaphore cancelSent = new Semaphore(0);
        // The handler sends 3 MiB, past the first 2 MiB progress report, then waits on the
        // semaphore before sending the rest.
        String url = serve("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 3 * 1024 * 1024);
                out.flush();
                cancelSent.acquire();
                out.write(body, 3 * 1024 * 1024, body.length - 3 * 1024 * 1024);
            } catch (Exception e) {
                // The cancelled client has gone.
            }
        });
        File to = new File(app.getFilesDir(), "slow.mp3");

        host.start(request(url, to));
        // Waiting for PROGRESS means the download is under way before the cancel is sent.
        host.await(BROADCAST_PROGRESS);
        host.start(new Intent(ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url));
        // Lets the handler write the rest; after a cancel the connection is gone, so the write
        // fails and the catch swallows it.
        cancelSent.release();
        host.run();

        assertTrue(actions().contains("CANCELLED"));
        assertNull(last(BROADCAST_DOWNLOADED));
        assertFalse(to.exists());

        host.broadcasts.clear();
        host.start(request(url, to));
        host.await(BROADCAST_PROGRESS);
        // A cancel for a different URI leaves this download running, so it finishes with the whole
        // body.
        host.start(new Intent(ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url + "?other"));
        cancelSent.release();
        host.run();

        assertNull(last(BROADCAST_CANCELLED));
        assertNull(last(BROADCAST_ERROR));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }
}
