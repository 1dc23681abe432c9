/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items keyed by source URI, and runs the
 * download, save, load and update work by starting FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents. It hears their results through four inner
 * receivers, updates the map and re-broadcasts its own AudioCache events locally. State shared
 * across these paths includes the static cacheMaps registry, the loading, saving and queued file
 * names, the pending-download set and the activeDownloads count that keeps the foreground
 * notification up. Since localBroadcastManager is set in onCreate, the broadcast and download
 * methods rely on onCreate having run. A load asked for during a save is held in queuedFilename
 * and started when the saver reports back.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener mostly by forwarding to audioCache. Each forwarder checks for null
 * first because onDestroy sets audioCache to null.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file the active audioCache belongs to, set by selectCache. download tags
     * each download with it, and the downloader receiver compares it with the tag to decide
     * whether a result belongs here.
     */
    String currentFilename = "";
    /**
     * Static registry of cache file name to map, so it outlives any one service instance. It stays
     * null until the first registerCache call, and until then getCache returns null for every
     * name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file a loader is running for. startLoader will not start a second loader for the
     * same name. It is reset to "" in onCreate and cleared by the loader receiver.
     */
    private String loadingFilename;
    /**
     * Non-empty while a save runs; startLoader then queues instead of loading. The saver receiver
     * ignores saver broadcasts whose file name differs from this one.
     */
    private String savingFilename;
    /**
     * Holds a single waiting load, so a later request made during the same save replaces an
     * earlier one.
     */
    private String queuedFilename = "";
    /**
     * Set only when the saver reports SAVED for the file being saved. Both timestamps start at 0,
     * so a fresh instance reports no unsaved change.
     */
    private long lastSaveTime;
    private long lastChangeTime; // of audio cache or any CacheItem.Status

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run earlier.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheListener.StatusListener listener;
    /**
     * The four receivers are created and registered once each in onCreate, then unregistered and
     * set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so the content text and progress set for one download stay on
     * the builder until changed.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts showForeground calls that onDownloadFinished has not yet balanced; it is clamped at 0
     * so it never stays negative.
     */
    private int activeDownloads;
    /**
     * URIs with a download under way. It is null when empty, which makes isPending false.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every AudioCacheMap built or adopted here. It turns each delete result into a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fileName, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * statusListener is declared after this field and is still null when this initializer runs,
     * which is why onCreate attaches it.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Stamps lastChangeTime so the next conditional save sees a change. It then broadcasts
     * STATUS_CHANGE with the status name and file, and forwards to the extra listener if one is
     * set.
     */
    private AudioCacheListener.StatusListener statusListener
            = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.STATUS", status.name());
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Value passed as the first constructor argument to every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one download. Because every call uses the same notification id, repeated
     * calls keep a single notification rather than stacking several.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry, so registerCache("a", null)
     * drops "a"; otherwise the entry is added or replaced.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records a boolean "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply writes it in the background. The method is static so the loader receiver
     * can pass the outer service as the context.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences
                    = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing if this same name is already being saved. The map is registered before the
     * saver starts so getCache returns it under that name. savingFilename is set before the start
     * so that loads asked for from then on are queued.
     */
    private void startSaver(String filename, AudioCacheMap fileNamesToKeys) {
        if (filename != null && filename.length() > 0  && fileNamesToKeys != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, fileNamesToKeys);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before the registry exists.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Used when a loaded file is to be merged and deleted rather than selected. Its registered map
     * gets the listeners, takes in the entries of the current map, becomes audioCache and is
     * re-registered under currentFilename. For example, with current "a" and loaded "b", b's map
     * absorbs a's entries, is stored as "a", the file "b" is deleted and "b" leaves the registry.
     * Returns true only if a map was registered under the name.
     */
    private boolean mergeCache(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap fileNamesToKeys = getCache(filename);
            if (fileNamesToKeys != null) {
                if (fileNamesToKeys != null) {
                    fileNamesToKeys.deleteListener = deleteListener;
                    fileNamesToKeys.statusListener = statusListener;
                    if (fileNamesToKeys != audioCache && audioCache != null) {
                        fileNamesToKeys.mergeFrom(audioCache);
                    }
                    audioCache = fileNamesToKeys;
                    registerCache(currentFilename, audioCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its callback ignores the outcome.
                File file = getFileStreamPath(filename);
                String pathname = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean succeeded) {}
                    }).execute(pathname);
                }
                // The name is marked not found whether or not the file existed, so the preference
                // records that the file was merged away.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when some change is newer than the last
     * confirmed save.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, audioCache);
        }
    }

    /**
     * Saves unconditionally, even without changes. If the name differs from currentFilename, the
     * current map is also registered under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, audioCache);
    }

    /**
     * This and the following helpers send local broadcasts with the default category. Receivers
     * match on the action string plus the extras each helper puts.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no message
     * extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a non-overwrite request finds the file recorded and present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison: a change and a save in the same millisecond count as saved, and two zero
     * timestamps mean unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The builder is
     * ongoing, silent after the first alert and without a timestamp, and callers change its
     * content text and progress in place.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Sets the set back to null once the last URI is removed, matching the null-means-empty rule
     * isPending depends on.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Balances one showForeground. For example, after two downloads start the count is 2; the
     * first finish leaves 1 and the notification stays, and the second reaches 0, saves if
     * anything changed and leaves the foreground, removing the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    // Records a download that belongs to another cache file in that file.
    private void startUpdater(String audioCacheFilename, String key, String path, Intent extras) {
        // All three values must be non-empty or nothing starts. The downloader's extras are copied
        // first, then the three updater extras are put on top, overriding any same-named keys.
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) {
                updaterIntent.putExtras(extras.getExtras());
            }
            updaterIntent.putExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUDIO_CACHE_FILENAME",
                    audioCacheFilename);
            updaterIntent.putExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.KEY",
                    key);
            updaterIntent.putExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.PATH",
                    path);
            // Started as a foreground service, like the saver. The loader and the downloader are
            // started with plain startService.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Does not restart a load already running for the same name. Starting the queued name clears
     * the queue slot here as well as in the saver receiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && savingFilename != null
                && savingFilename.length() > 0) {
            // A load asked for while a save runs waits; the saver receiver starts it.
            queuedFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no map registered for the name, a fresh empty map is created, registered and a load is
     * started to fill it. With one registered, that map is adopted and, if merge is set, first
     * takes in the entries of the map in use. currentFilename is only changed after startLoader,
     * so download intents sent meanwhile still carry the old name.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap fileNamesToKeys = getCache(filename);
        if (fileNamesToKeys == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(filename, audioCache);
            startLoader(filename);
        } else {
            fileNamesToKeys.deleteListener = deleteListener;
            fileNamesToKeys.statusListener = statusListener;
            if (merge && audioCache != null && fileNamesToKeys != audioCache) {
                fileNamesToKeys.mergeFrom(audioCache);
            }
            audioCache = fileNamesToKeys;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached, or a download was started. It
     * returns false with no cache, an empty URI, or no network. A pending URI is never queued a
     * second time, so repeated requests do not add downloads or foreground counts.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite,
                     boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPending(fromUri)) {
            success = true;
        } else {
            if (audioCache != null && fromUri != null && fromUri.length() > 0) {
                String toPath = null;
                // With overwrite false, a URI recorded as downloaded is reused only if its file
                // still exists. If the file is gone, the code falls through to a new download.
                if (!overwrite) {
                    if (audioCache.isDownloaded(fromUri)) {
                        toPath = audioCache.getPath(fromUri);
                        if (new File(toPath).exists()) {
                            audioCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            success = true;
                        }
                    }
                }
                if (!success) {
                    // Without a network nothing is queued and the status is left unchanged, so the
                    // caller gets false.
                    if (NetworkChecker.isAvailable()) {
                        audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // Creates the cache directory before the downloader needs it; a false
                        // return from mkdirs, as when it already exists, is ignored.
                        new File(audioCache.getDirectory()).mkdirs();
                        String fileName = audioCache.generateFileName(fromUri);
                        audioCache.setFileName(fromUri, fileName);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI", fromUri);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH",
                                audioCache.getPath(fromUri));
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file active now. If the cache is
                        // switched before it finishes, the receiver can route the result to the
                        // updater for the old file.
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);
                        // Only a download that starts is counted and shown.
                        Notification notification =
                                createNotificationBuilder().setContentText("").build();
                        // Foreground is entered before the downloader starts, and the URI is
                        // marked pending after, so a later request for it returns early.
                        showForeground(notification);
                        startService(intent);
                        addPendingDownload(fromUri);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    @Override
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean delete(final String fromUri) {
        boolean success = false;
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (audioCache.isDownloaded(fromUri)) {
                final String toPath = audioCache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean succeeded) {
                                if (succeeded) {
                                    audioCache.setDownloaded(fromUri, false);
                                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                    } else {
                        audioCache.setDownloaded(fromUri, false);
                        audioCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty string when no cache is held, for example after onDestroy.
        String result = "";
        if (audioCache != null) {
            result = audioCache.getDirectory();
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (audioCache != null) {
            return audioCache.getItem(fromUri);
        }
        // Returns an empty item rather than null when no cache is held.
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(String fromUri) {
        boolean result = false;
        if (audioCache != null) {
            result = audioCache.contains(fromUri);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if (audioCache != null) {
            result = audioCache.isDownloaded(fromUri);
        }
        return result;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setLastAccessed(String fromUri, int lastAccessed) {
        if (audioCache != null) {
            audioCache.setLastAccessed(fromUri, lastAccessed);
        }
    }

    @Override
    public final void setLastAccessedAndStatus(String fromUri, int lastAccessed, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setLastAccessedAndStatus(fromUri, lastAccessed, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final String getPath(String fromUri) {
        String result = "";
        if (audioCache != null) {
            result = audioCache.getPath(fromUri);
        }
        return result;
    }

    @Override
    public final String getFileName(String fromUri) {
        String result = "";
        if (audioCache != null) {
            result = audioCache.getFileName(fromUri);
        }
        return result;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example "/data/x/song.mp3" gives "song.mp3" and "a\\b.ogg" gives "b.ogg", while "a/b\\c"
     * gives "b\\c". A path with no separator is returned whole, and null gives "".
     */
    static String fileNameOf(String path) {
        String result = path;
        if (path == null) {
            result = "";
        } else {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0) {
                lastSlash = path.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
                result = path.substring(lastSlash + 1);
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for later binds after all clients have
        // unbound.
        return true;
    }

    /**
     * Creates the low-importance notification channel on Android O and later, ensures a usable
     * cache map and registers each receiver once. The saving and loading names are reset to "" as
     * their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and shows no badge, lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map, left by an earlier onDestroy, or the EMPTY map is replaced with a fresh one
        // before the status listener is attached.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        audioCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no broadcast arrives while the cache is being torn
     * down. saverReceiver's cleanup resets savingFilename, so the final saveCurrentCache is not
     * skipped as a duplicate save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map in the static registry before audioCache is set to null
        // below, so the saver can still reach it through getCache.
        saveCurrentCache();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing here beyond having the service
     * running. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.START")) {
        } else if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // Defaults to false, so a SAVE_CACHE intent without this extra saves even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // If the extra is missing and currentFilename is empty, fileName stays null or empty
            // and startLoader does nothing.
            startLoader(fileName);
        } else if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.SET_ITEM")) {
        } else if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(
                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Acts only on broadcasts for the file being saved. Every outcome clears savingFilename and
     * starts a queued load if there is one. Only SAVED records the save time and re-broadcasts as
     * an AudioCache SAVED event.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each broadcast is handled if it is tagged with the current cache file or if the current map
     * already contains the URI. A DOWNLOADED result for another cache file is also passed to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheFile = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
                // A DOWNLOADING report also marks the URI pending, so a download started from
                // another cache that the current map contains is treated as pending too.
                if (fromUri == null || fromUri.length() == 0) {
                    // Ignore this message
                } else if (isCurrentCacheFile || audioCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH");
                    audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || audioCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH");
                        // The item is flagged downloaded before its status changes, so a listener
                        // reacting to DOWNLOADED already sees it as downloaded.
                        audioCache.setDownloaded(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // ignored
                                }
                            }
                        }
                        // Computed before removePendingDownload, because removing the URI would
                        // make isPending false and the foreground count would never be reduced.
                        boolean doFinish = isCurrentCacheFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (doFinish) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by the
                    // updater. The whole downloader intent is passed along, so AUTOPLAY and its
                    // PendingIntent reach the updater's intent.
                    if (!isCurrentCacheFile) {
                        String toPath = intent.getStringExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || audioCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.TO_PATH");
                        // Shows the target file's name and byte progress, updating the
                        // notification under the same id that startForeground uses.
                        String contentText = (toPath != null) ? fileNameOf(toPath) : "";
                        NotificationCompat.Builder notificationBuilder
                                = createNotificationBuilder().setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCacheFile || audioCache.contains(fromUri))) {
                    // A cancelled download only ends a foreground slot when it is tagged with the
                    // current file or still pending.
                    audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCacheFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCacheFile || audioCache.contains(fromUri))) {
                    audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.ERROR_MESSAGE");
                    // Uses the downloader's message when one is given, otherwise the generic ERROR
                    // with an empty file name.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCacheFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE set, a loaded file is folded into the current cache and deleted.
     * Otherwise a LOADED result is applied only if its file is still currentFilename; a load for a
     * name switched away from is dropped but still clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(fileName)) {
                            // The merged entries count as an unsaved change, so the next
                            // conditional save writes them out under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // Adopts the map now registered under this name, merging in whatever the
                        // in-memory map gathered while the load ran.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                    if (fileName.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // For a merge load, a missing file is recorded in the preferences and no error
                    // is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Other errors are reported only for the load
                // this service is waiting on.
                if (!merge && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED. All three outcomes end the foreground slot only
     * for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean autoplay = intent.getBooleanExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY", false);
                    String toPath = intent.getStringExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.PATH");
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // ignored
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending URI also releases its
                    // pending entry and one foreground count.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.KEY");
                // A cancelled update releases the pending entry and foreground count but sends no
                // broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.KEY");
                // Errors are handled like cancellation: no broadcast, only the pending entry and
                // foreground count are released.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
}
