package com.solvira.Quran.audioapp;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries, keyed by the URI that each file was downloaded from. The service changes it
 * on the main thread while the saver, loader and updater services read or write it on theirs, so
 * every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    /**
     * Creates the entry when it is missing; the status listener hears only a change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStored(String key, boolean stored) {
        entry(key).stored = stored;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    /** The file's full path, or "" while the entry has no file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName.isEmpty() ? "" : new File(getFolder(), item.fileName).getPath();
    }

    /** The folder that downloads go to, on the external storage. */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file name taken from the URI that no other entry uses: "a.mp3", else "a-1.mp3" and so on.
     */
    public synchronized String createFileName(String key) {
        String guessed = URLUtil.guessFileName(key, null, null);
        int dot = guessed.lastIndexOf('.');
        String base = dot > 0 ? guessed.substring(0, dot) : guessed;
        String extension = dot > 0 ? guessed.substring(dot) : "";
        String candidate = guessed;
        for (int i = 1; isUsedByOther(candidate, key); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isUsedByOther(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings in the other map's entries that this one lacks, or holds unstored. Where both have
     * the entry stored, this one's stays and the other's file, when it is another, is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || (!mine.stored && theirs.stored)) {
                    items.put(entry.getKey(), theirs);
                } else if (theirs.stored && !theirs.fileName.equals(mine.fileName)) {
                    duplicates.add(new String[]{entry.getKey(), new File(getFolder(), theirs.fileName).getPath()});
                }
            }
        }
        for (String[] duplicate : duplicates) {
            boolean success = new File(duplicate[1]).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(duplicate[0], duplicate[1], success);
            }
        }
    }

    /** Writes the map to the app's file of that name. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.stored);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the app's file of that name into a new map. A missing file throws
     * FileNotFoundException, a damaged one IOException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                item.stored = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        }
        return map;
    }
}
