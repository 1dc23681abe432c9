/*
 * Declares the cache operations a bound client calls, each keyed by the sound's source URI, plus a
 * callback told of status changes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheListener {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the item's source URI in fileName, after
         * releasing the map's lock, so the callback may call back into the map.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean delete(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setLastAccessed(String fromUri, int lastAccessed);

    void setLastAccessedAndStatus(String fromUri, int lastAccessed, CacheItem.Status status);

    void setDownloaded(String fromUri, boolean downloaded);

    String getPath(String fromUri);

    String getFileName(String fromUri);
}
