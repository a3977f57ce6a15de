package com.solvira.Quran.audioapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress to a listener.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** The number of bytes between two onProgress calls. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long total);
    }

    private DownloadUtils() {
    }

    /**
     * Fails with an IOException for a reply that is not 2xx or whose content type is unacceptable.
     * When the listener asks to stop, the partial file is removed.
     */
    public static void downloadFile(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + from);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                long nextProgress = listener.getProgressInterval();
                for (int read; !stopped && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    bytesSoFar += read;
                    if (bytesSoFar >= nextProgress) {
                        stopped = listener.onProgress(bytesSoFar);
                        nextProgress = bytesSoFar + listener.getProgressInterval();
                    }
                }
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
