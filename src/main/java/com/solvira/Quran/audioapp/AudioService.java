package com.solvira.Quran.audioapp;

/**
 * Stand-in for the app's playback service, which is not part of these files. It holds only what
 * Audio171031_PlaylistManager hands it: the playlist to play.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
