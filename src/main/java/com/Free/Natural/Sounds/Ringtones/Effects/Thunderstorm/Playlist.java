/*
 * The Playlist(loader, context) constructor copies fields from the JSON that PlaylistLoader.load
 * parsed, so a load must have finished first; save writes the same fields plus the saving time.
 * PlaylistExpander fills a new playlist's tracks from parallel arrays and copies its playback
 * fields onto it in toPlaylist. Both helpers keep a volatile state that another thread may set to
 * CANCELLED while their loops poll it, and their setState refuses to overwrite CANCELLED.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them. PlaylistLoader reads and writes it
 * as a JSON file in the app's files folder; PlaylistExpander builds its tracks from the app's
 * arrays.
 */
public class Playlist {

	static class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	String id;
	String name;
	int currentIndex;
	boolean repeat;
	boolean shuffle;
	long position;
	/**
	 * The list is final but its contents are not; the expander appends to it.
	 */
	final List<Track> tracks = new ArrayList<Track>();

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Takes what the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// opt getters give empty strings, 0 and false for missing keys, so a partial file still
		// builds; loader.json is null until a load has parsed, and context is not used.
		this(loader.json.optString("id"), loader.json.optString("name"));
		currentIndex = loader.json.optInt("currentIndex");
		repeat = loader.json.optBoolean("repeat");
		shuffle = loader.json.optBoolean("shuffle");
		position = loader.json.optLong("position");
		JSONArray array = loader.json.optJSONArray("tracks");
		// No array means no tracks, and entries that are not objects are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			if (track != null) {
				tracks.add(new Track(track.optString("file"), track.optString("title"),
						track.optString("description"), track.optString("trackType")));
			}
		}
	}

	public static class PlaylistLoader {

		enum LoadState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so a CANCELLED written from another thread is seen by load's read loop without
		 * locking.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was saved.
		 */
		long timestamp;
		private JSONObject json;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * A CANCELLED that the main thread set stays.
		 */
		private synchronized void setState(LoadState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}

		/**
		 * Reads the playlist file; FileNotFoundException when there is none, and state FAILED when
		 * it is not a playlist.
		 */
		void load(Context context, String fileName) throws IOException {
			setState(LoadState.RUNNING);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				// A cancel stops reading early; whatever is then parsed, setState refuses FINISHED
				// or FAILED, so state stays CANCELLED.
				for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, count);
				}
			}
			try {
				json = new JSONObject(text.toString("UTF-8"));
				// getLong throws when the key is missing, so a file without timestamp counts as
				// FAILED even if the rest is readable.
				timestamp = json.getLong("timestamp");
				setState(LoadState.FINISHED);
			} catch (JSONException exception) {
				setState(LoadState.FAILED);
			}
		}

		/**
		 * Writes the playlist with the time of saving.
		 */
		void save(Context context, String fileName) throws IOException {
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("currentIndex", playlist.currentIndex).put("repeat", playlist.repeat)
						.put("shuffle", playlist.shuffle).put("position", playlist.position)
						.put("tracks", tracks).put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException exception) {
				// Wrapped so callers handle one exception type.
				throw new IOException(exception);
			}
		}
	}

	public static class PlaylistExpander {

		enum ExpandState {
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED
		}

		volatile ExpandState state = ExpandState.PENDING;
		int currentIndex;
		boolean repeat;
		boolean shuffle;
		long position;
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * Synchronized with setState, so the check and write there cannot interleave with a cancel
		 * and overwrite it.
		 */
		synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Builds a track for each entry of the four parallel arrays, and stops when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			setState(ExpandState.RUNNING);
			// The loop runs to files.length, so the other three arrays must be at least that long;
			// a cancel keeps the tracks already added.
			for (int i = 0; !isCancelled() && i < files.length; i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			setState(ExpandState.FINISHED);
			return this;
		}

		private synchronized void setState(ExpandState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}

		/**
		 * Copies the playback fields on each call and returns the same Playlist instance, not a
		 * copy.
		 */
		Playlist toPlaylist() {
			playlist.currentIndex = currentIndex;
			playlist.repeat = repeat;
			playlist.shuffle = shuffle;
			playlist.position = position;
			return playlist;
		}
	}
}
