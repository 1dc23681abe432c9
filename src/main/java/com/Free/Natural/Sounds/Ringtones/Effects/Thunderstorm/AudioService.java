package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

/**
 * Placeholder for the app's playback, which is not in this source: it only keeps the playlist
 * that the playlist manager hands it as the one to play. No playback engine.
 */
public class AudioService {

	/**
	 * Volatile because the playlist manager sets it on its worker thread.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
