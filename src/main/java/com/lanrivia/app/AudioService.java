/*
 * Keeps the last loaded or expanded playlist in one volatile static field, so any thread can
 * publish it. getPlaylist returns null until either notify method has been called.
 */
package com.lanrivia.app;

/**
 * Holds the playlist the playlist manager last told of; the player screen takes its title from
 * there.
 */
final class AudioService {

    private static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
