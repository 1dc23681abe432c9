/*
 * Item access goes through the map's own monitor. itemFor creates a default item for an unknown
 * URI, and put, the one place items are added, runs eviction, so any setter touching a new URI can
 * delete a file. Eviction removes the item at once and hands its file to FileDeleter, whose
 * callback reaches deleteListener later on the main thread. read and write turn the map into one
 * JSON object keyed by URI.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a sound's URI to its CacheItem. Every map keeps its files in one folder on the
 * device's external storage. Past maxSize items, the least recently accessed downloaded item's
 * file is deleted and the item dropped. The cache file in the app's files folder is plain JSON.
 */
public class AudioCacheMap {

    /**
     * Given the evicted item's URI (in fileName), the path it had, and whether File.delete
     * succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean succeeded);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A count of items, not bytes, checked only when put adds an item; turning an existing item
     * downloaded does not evict until the next new URI.
     */
    private final int maxSize;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    DeleteListener deleteListener;
    AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Never null: an unknown URI gets a fresh CacheItem that is not stored, so changes made to it
     * are lost; the setters are the way to change an item.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * For an unknown URI the file name is empty, so this returns the folder's own path.
     */
    public String getPath(String fromUri) {
        return new File(getDirectory(), getFileName(fromUri)).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        AudioCacheListener.StatusListener listener;
        synchronized (this) {
            itemFor(fromUri).status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        itemFor(fromUri).fileName = fileName;
    }

    public synchronized void setLastAccessed(String fromUri, int lastAccessed) {
        itemFor(fromUri).lastAccessed = lastAccessed;
    }

    /**
     * Two separately locked steps: another thread can act on the item between them; the time is
     * set before the listener hears of the status.
     */
    public void setLastAccessedAndStatus(String fromUri, int lastAccessed, CacheItem.Status status) {
        setLastAccessed(fromUri, lastAccessed);
        setStatus(fromUri, status);
    }

    /**
     * The URI's last path segment, numbered where another item or a file in the folder has it.
     */
    public synchronized String generateFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int number = 1; isTaken(result); number++) {
            result = stem + "_" + number + extension;
        }
        return result;
    }

    /**
     * A name is taken by a file on disk even when no item names it, or by any item here; its
     * caller holds the lock that guards items.
     */
    private boolean isTaken(String fileName) {
        boolean taken = new File(getDirectory(), fileName).exists();
        for (CacheItem item : items.values()) {
            taken |= fileName.equals(item.fileName);
        }
        return taken;
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and released before this one is taken, so the
        // two monitors are never held together and two maps merging each other cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Where both maps hold a URI this map's item wins; put builds a new CacheItem,
                    // so the maps share no item objects, and it can evict from this map mid-merge.
                    put(entry.getKey(), entry.getValue().fileName, entry.getValue().downloaded,
                            entry.getValue().status, entry.getValue().lastAccessed);
                }
            }
        }
    }

    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = put(fromUri, "", false, CacheItem.Status.READY, 0);
        }
        return item;
    }

    private CacheItem put(String fromUri, String fileName, boolean downloaded,
                          CacheItem.Status status, int lastAccessed) {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.lastAccessed = lastAccessed;
        items.put(fromUri, item);
        // With maxSize 2 and downloaded items accessed at 1 and 2, a third item makes the size 3,
        // the item at 1 goes and the loop stops; it also stops when no downloaded item is left.
        while (items.size() > maxSize && deleteOldest()) {
            // each turn drops one downloaded item
        }
        return item;
    }

    private boolean deleteOldest() {
        String oldest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strict less-than keeps the first of equal times met, and HashMap order is
            // unspecified, so a tie can go either way.
            if (entry.getValue().downloaded && (oldest == null
                    || entry.getValue().lastAccessed < items.get(oldest).lastAccessed)) {
                oldest = entry.getKey();
            }
        }
        if (oldest != null) {
            final String fromUri = oldest;
            // Taken before removal: once the item is gone getPath would return the folder path.
            final String path = getPath(fromUri);
            items.remove(fromUri);
            // The item leaves the map at once whatever the file delete does; only the listener
            // learns the outcome.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean succeeded) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(fromUri, path, succeeded);
                    }
                }
            }).execute(path);
        }
        return oldest != null;
    }

    /**
     * Reads the cache file of that name in the app's files folder; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // Sized by defaultCacheSize rather than anything saved, and with no delete listener: put
        // enforces the size while reading, so a file with more downloaded entries than that has
        // its oldest files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
        }
        // Text that is not a JSON object, or a missing key, throws JSONException; an unknown
        // status name throws IllegalArgumentException from valueOf.
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);
            map.put(key, item.getString("fileName"), item.getBoolean("downloaded"),
                    CacheItem.Status.valueOf(item.getString("status")), item.getInt("lastAccessed"));
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", entry.getValue().fileName)
                        .put("downloaded", entry.getValue().downloaded)
                        .put("status", entry.getValue().status.name())
                        .put("lastAccessed", entry.getValue().lastAccessed));
            }
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
