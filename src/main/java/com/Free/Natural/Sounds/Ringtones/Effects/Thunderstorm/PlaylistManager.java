/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, handling one request at a time on the IntentService worker thread. Each
 * step writes a LoadStatus both to a field and to shared preferences, so the static status checks
 * can read it from other components without the instance. Load stores its result in a static
 * current playlist, and the expand and save steps read it from there, so a load must come first.
 * Results go out as local broadcasts carrying the file name, playlist id or status. A cancel
 * request is acted on in onStartCommand, ahead of the queued work.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.Playlist.PlaylistExpander;
import com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.Playlist.PlaylistExpander.ExpandState;
import com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.Playlist.PlaylistLoader;
import com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
	// Volatile members accessible to multiple threads
	private volatile LoadStatus status;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it
	 * from the main thread to cancel running work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance. Load sets it before
	 * broadcasting, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	// Intent actions
	private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.Audioplayer_1599077227_d8a8497eeb.";
	private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

	// Intent extra parameters
	public static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.FILENAME";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.extra.STATUS";

	// Preferences
	private static final String PREFERENCES = PREFIX + "PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// Broadcast intents we can send
	public static final String BROADCAST_PREFIX = PREFIX + "PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super(PlaylistManager.class.getSimpleName());
		status = LoadStatus.UNKNOWN;
	}

	/**
	 * Passes a maximum age of 0, so the playlist is accepted however old its saved timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Load the specified playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Assigned to the shared field before loading so that a cancel on the main thread can mark
		// this loader cancelled.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Check whether we were cancelled during loading
				if (loader.isCancelled()) {
					// We were cancelled during loading
				} else if (loader.state == LoadState.FAILED) {
					// Loading finished without a usable result
					setStatus(LoadStatus.ERROR_LOADING);
				} else if (maxAgeMillis > 0
						&& ((startTime - loader.timestamp < 0L) || (startTime - loader.timestamp > maxAgeMillis))) {
					// We were checking the age and the file was too old
					setStatus(LoadStatus.STALE);
					return playlist;
				} else {
					// Convert to a Playlist
					playlist = new Playlist(loader, this);
					setStatus(LoadStatus.FRESH);
					// The audio service is told about the new playlist before onHandleIntent
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before the IOException it extends, or the
				// compiler rejects the unreachable catch.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				// The stored string is always a constant name written by putStatus. A value that
				// matched no constant would make valueOf throw IllegalArgumentException.
				loadStatus = LoadStatus.valueOf(sharedPreferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return loadStatus;
	}

	public static String getPreferencesName() {
		return PREFERENCES + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips saving and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(LoadStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The status is kept in memory for this instance's broadcasts and persisted for the static
	 * readers.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void putStatus(String key, LoadStatus loadStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, loadStatus.name());
				// commit writes synchronously, so the new status can be read back as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure happened, such as NOT_FOUND or
		// CANCELLED_EXPANDING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so callers need only a context, not
		// the running service.
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still running
		if ((status != LoadStatus.SAVING) && (loader != null)
				&& ((loader.state == LoadState.PENDING) || (loader.state == LoadState.RUNNING))) {
			loader.state = LoadState.CANCELLED;
		}
		if ((expander != null)
				&& ((expander.state == ExpandState.PENDING) || (expander.state == ExpandState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any check, so isLoadingOrExpanding reports it while
				// the file is read.
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Ensure we have a filename and it is not empty
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Check we haven't been cancelled
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist object in a static variable
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						return;
					}
					// Reached when the load reported NOT_FOUND, STALE or ERROR_LOADING, or when it
					// was cancelled inside the loader without tripping the check above. The status
					// extra tells which.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(localIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expanding needs a playlist from an earlier load, or from setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				Resources res = null;
				final String playlistId = currentPlaylist.id;
				// Each of the four resource ids defaults to 0 when missing, so callers must supply
				// all of them for getStringArray to find the arrays.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A missing name still reaches savePlaylist,
				// which reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Check we haven't been cancelled
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if ((res = getResources()) != null) {
					expander = new PlaylistExpander(currentPlaylist.id,
							currentPlaylist.name);
					if (expander != null) {
						String[] files_res = res.getStringArray(files_res_id);
						String[] titles_res = res.getStringArray(titles_res_id);
						String[] descriptions_res = res.getStringArray(descriptions_res_id);
						String[] track_types_res = res.getStringArray(track_types_res_id);
						// Copies the loaded playlist's index, repeat, shuffle and position into
						// the expander before expanding.
						expander.currentIndex = currentPlaylist.currentIndex;
						expander.repeat = currentPlaylist.repeat;
						expander.shuffle = currentPlaylist.shuffle;
						expander.position = currentPlaylist.position;
						playlist = expander.expand(files_res, titles_res,
								descriptions_res, track_types_res).toPlaylist();
					}
				}
				// Check we haven't been cancelled
				if ((expander != null) && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the expanded playlist object in a static variable
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					if ((playlist != null) && saveAfterExpanding) {
						// Saving runs on the same worker call, so it finishes before the next
						// queued intent is handled.
						savePlaylist(playlist, fileName);
					}
					return;
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever playlist the last load or expand stored, and uses the intent's
				// file name.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel itself was already applied in onStartCommand, so the worker has
				// nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if we have a cancellation request
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Kill the service
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
