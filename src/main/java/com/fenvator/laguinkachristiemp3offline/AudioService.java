package com.fenvator.laguinkachristiemp3offline;

/**
 * Playback's side of the playlist manager: keeps the playlist that playback is to use.
 */
class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
