/*
 * Each start first promotes the service to the foreground, then queues the intent for the
 * IntentService worker, which looks up the map, writes it and broadcasts; onDestroy, reached once
 * the queue is drained, removes the notification. AudioCacheUpdater reuses all of this through the
 * protected constructor with its own name and notification id.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * A foreground service that writes the map registered with AudioCacheService under FILENAME to
 * that file, and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with AudioCacheUpdater for its extras and actions.
     */
    static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * 1 for the saver and 2 for the updater, so their notifications keep separate ids.
     */
    private final int notificationId;

    public AudioCacheSaver() {
        this(AudioCacheSaver.class.getSimpleName(), 1);
    }

    protected AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: every start goes to the foreground on the
        // "audio_cache" channel that AudioCacheService creates.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        // Runs before super queues the intent, so the service is in the foreground before any
        // work.
        startForeground(notificationId, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under that name, which skips the write and leaves ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException exception) {
                exception.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes with SAVED and ERROR alike, so receivers can match the result to its file.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
