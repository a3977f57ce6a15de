/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, and downloadToFile resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtils. A
 * DownloadProgressListener turns DownloadUtils callbacks into progress broadcasts. Cancels arrive
 * on the main thread through onStartCommand or onDestroy, which set volatile flags that the worker
 * and the listener check. Each broadcast carries a copy of the request's extras plus the source
 * URI, so receivers can match it to their own request.
 */
package com.solvira.Quran.audioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for a cancel request; onStartCommand acts on it at once on the main thread instead of
     * letting it wait in the worker queue.
     */
    public static final String ACTION_CANCEL = "com.solvira.Quran.audioapp.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions; each one is sent through the local broadcast manager with
     * CATEGORY_DEFAULT, the request's extras and EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED =
            "com.solvira.Quran.audioapp.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED =
            "com.solvira.Quran.audioapp.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING =
            "com.solvira.Quran.audioapp.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR =
            "com.solvira.Quran.audioapp.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS =
            "com.solvira.Quran.audioapp.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER =
            "com.solvira.Quran.audioapp.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.solvira.Quran.audioapp.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "com.solvira.Quran.audioapp.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE =
            "com.solvira.Quran.audioapp.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.solvira.Quran.audioapp.extra.PROGRESS_BYTES";
    /**
     * Request time used to decide whether a cancel is newer than the running download; 0 means no
     * time was given.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.solvira.Quran.audioapp.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH =
            "com.solvira.Quran.audioapp.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES =
            "com.solvira.Quran.audioapp.extra.TOTAL_BYTES";
    /**
     * Passed on to DownloadUtils together with EXTRA_ACCEPT_HEADER; the service itself never
     * inspects them.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.solvira.Quran.audioapp.extra.UNACCEPTABLE_MIME_TYPES";

    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel or by onDestroy, and read by the worker after
     * downloadToFile returns; it is never cleared once set.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the download in progress, kept in a field so the main thread can flag it in the
     * middle of a transfer.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Timestamp and URI of the request the worker is handling; the worker writes them and
     * onStartCommand reads them to match cancels.
     */
    private volatile long lastTimestamp;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null on null
     * arguments or an IOException, and throws IllegalArgumentException if a directory target
     * yields no file name.
     */
    private File downloadToFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent srcIntent) {
        if (from == null || to == null) {
            return null;
        }

        File toFile = new File(to);
        if (toFile.isDirectory()) {
            // Target is a directory, so derive the file name from the source URL
            String fileName = URLUtil.guessFileName(from, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // File exists and overwrite is disabled, so skip download
        if (!overwrite && toFile.exists()) {
            // An existing file counts as a success, so the caller sends DOWNLOADED without any
            // network access or Wi-Fi lock.
            return toFile;
        }

        // The lock keeps Wi-Fi awake during the transfer; the finally block releases it on every
        // exit, including thrown exceptions.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            boolean downloadFailed = false;

            try {
                if (wifiLock != null) {
                    // Not reference counted, so a single release frees the lock however many
                    // acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // An acquire failure is only logged, and the download goes ahead without
                        // the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPath = toFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (srcIntent != null) {
                    // Request extras are copied first so that the explicit URI and resolved path
                    // below overwrite any keys with the same names.
                    broadcast.putExtras(srcIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, from);
                broadcast.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(broadcast);

                // Try to download file
                progressListener = new DownloadProgressListener(from, new Intent(srcIntent));
                // The listener is stored in the field before the transfer starts so a cancel can
                // reach it, and it gets its own copy of the request intent for its progress
                // broadcasts.
                DownloadUtils.downloadFile(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                // The error broadcast is sent here, so onHandleIntent sends nothing more for a
                // null result.
                downloadFailed = true;
                sendErrorBroadcast(from, e.getMessage(), srcIntent);
            }

            return downloadFailed ? null : toFile;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Sent from onStartCommand with the cancel intent's extras, and from the worker with the
     * request's extras.
     */
    private void sendCancelledBroadcast(String fromUri, Intent srcIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcast.putExtras(srcIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_ERROR_MESSAGE holds either the exception message or a string resource; it is null if
     * the exception carried no message.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent srcIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcast.putExtras(srcIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, and every broadcast method depends on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service during a download flags both the worker and the listener, so the
        // running transfer sees the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent srcIntent) {
        // A cancel was handled in onStartCommand; its queued intent is not a download request.
        if (ACTION_CANCEL.equals(srcIntent.getAction())) {
            return;
        }
        // Stored in fields so that onStartCommand, on the main thread, can tell whether a cancel
        // targets this request.
        sourceUri = srcIntent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = srcIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = srcIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = srcIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = srcIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = srcIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), srcIntent);
            return;
        }

        File toFile = downloadToFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, srcIntent);
        // A cancel takes precedence over the result, so even a finished download reports CANCELLED
        // rather than DOWNLOADED.
        if (cancelled) {
            sendCancelledBroadcast(sourceUri, srcIntent);
            return;
        }
        // A null result without a cancel has already produced an error broadcast, so nothing is
        // sent here.
        if (toFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (srcIntent != null) {
                broadcast.putExtras(srcIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
            broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel is seen while the worker is still busy with an
        // earlier download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side counts as newer. For example, a running request stamped
                // 1000 ignores a cancel stamped 900 but obeys one stamped 1000 or 0.
                boolean newer = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                // A null URI cancels whatever is running. An empty URI, a different URI or an
                // older timestamp leaves the download alone, and the intent is only queued.
                if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(sourceUri) || !newer)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                sendCancelledBroadcast(sourceUri, intent);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadUtils callbacks into progress broadcasts and hands this download's cancel flag
     * back to DownloadUtils.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        /** Set on the main thread, read on the worker thread. */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // The progress interval in bytes is the larger of 5% of the total and 2 MiB. A 100 MiB
            // file gives 5 MiB, a 10 MiB file gives 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            // No progress is broadcast after a cancel, and returning the flag passes the cancel to
            // DownloadUtils at each report.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // totalBytes is 0 until this is called, so the interval stays at its 2 MiB minimum and
            // progress broadcasts report a total of 0.
            totalBytes = total;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progress, long total, Intent srcIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcast.putExtras(srcIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }
}
