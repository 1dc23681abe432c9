/*
 * Runs each request on the IntentService worker thread: reads the named file, hands the map to
 * AudioCacheService, then sends one local broadcast whose action ends with the outcome.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so any exception caught below leaves it and the broadcast still goes
        // out; valueOf on an unknown saved status is the IllegalArgumentException case.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException exception) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only passed back; the loader never merges or deletes, which is left to
        // whoever receives the broadcast.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
