package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

/**
 * One cached sound, kept in an AudioCacheMap under its URI.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Same defaults as the item AudioCacheMap.itemFor adds for a new URI.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    /**
     * The lowest value among downloaded items is evicted first.
     */
    public int lastAccessed;

    /**
     * What a URI that the map lacks gets.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
