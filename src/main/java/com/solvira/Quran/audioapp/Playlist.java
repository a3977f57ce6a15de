package com.solvira.Quran.audioapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link PlaylistFile} reads and writes it, and {@link PlaylistExpander}
 * builds its tracks from string arrays.
 */
public class Playlist {

    public String id;
    public String title;
    public String subtitle;
    public String author;
    public String description;
    public String imageName;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist that a {@link PlaylistFile} has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        subtitle = file.playlist.subtitle;
        author = file.playlist.author;
        description = file.playlist.description;
        imageName = file.playlist.imageName;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist as stored in one of the app's files: the time it was written, the playlist's
     * fields, then its tracks.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { NOT_STARTED, IN_PROGRESS, DONE, ERROR, CANCELLED }

        /** Written by the main thread to cancel, read by the worker thread while loading. */
        public volatile PlaylistFileState state = PlaylistFileState.NOT_STARTED;
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            timestampMillis = System.currentTimeMillis();
            out.writeLong(timestampMillis);
            for (String value : new String[]{playlist.id, playlist.title, playlist.subtitle, playlist.author, playlist.description, playlist.imageName}) {
                writeString(out, value);
            }
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        /**
         * Reads the app's file of that name. A missing file throws FileNotFoundException; a load
         * whose state turns CANCELLED stops before the next track.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.IN_PROGRESS;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestampMillis = in.readLong();
                Playlist result = new Playlist(readString(in), readString(in));
                result.subtitle = readString(in);
                result.author = readString(in);
                result.description = readString(in);
                result.imageName = readString(in);
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    result.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = result;
                if (!isCancelled()) {
                    state = PlaylistFileState.DONE;
                }
            } catch (IOException e) {
                state = PlaylistFileState.ERROR;
                throw e;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds an expanded playlist: one track for each file, with the title, description and track
     * type found at the same index.
     */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState { NOT_STARTED, IN_PROGRESS, DONE, CANCELLED }

        /** Written by the main thread to cancel, read by the worker thread while expanding. */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.NOT_STARTED;
        public String subtitle;
        public String author;
        public String description;
        public String imageName;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistExpanderState.IN_PROGRESS;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.description = description;
            playlist.imageName = imageName;
            return playlist;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
