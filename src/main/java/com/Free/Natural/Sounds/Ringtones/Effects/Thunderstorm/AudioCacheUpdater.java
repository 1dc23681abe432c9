package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY downloaded
 * at PATH in the map registered for AUDIO_CACHE_FILENAME, or in that file's map, writes the file
 * and broadcasts SAVED with KEY and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT; ERROR with KEY
 * when that fails. A foreground service like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        // Notification id 2, apart from the saver's 1.
        super(AudioCacheUpdater.class.getSimpleName(), 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR unless the write succeeds; PATH and the autoplay extras are only added on
        // success.
        Intent broadcastIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                // This map is not registered, so only the file gets the change; a missing file
                // throws FileNotFoundException and ends as ERROR.
                cache = AudioCacheMap.read(this, cacheFileName);
            }
            cache.setFileName(key, AudioCacheService.fileNameOf(path));
            cache.setDownloaded(key, true);
            // Status goes last, so a status listener already sees the item's new file name and
            // downloaded flag.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, cacheFileName);
            broadcastIntent.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast picks the Parcelable overload of putExtra.
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
