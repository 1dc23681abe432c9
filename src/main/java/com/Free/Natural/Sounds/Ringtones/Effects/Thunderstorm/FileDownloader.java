/*
 * onStartCommand queues each request on one worker thread, which runs download and then stopSelf
 * with that request's id, so the service stops only after its latest request. The cancelled flag,
 * set by onDestroy, is checked before a request starts, before every read and after the copy.
 * Bytes go to TO_PATH plus .part and are renamed onto TO_PATH only after a complete, uncancelled
 * copy; finally removes the part file on every path.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time off the main thread. Broadcasts
 * DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR with ERROR_MESSAGE, or CANCELLED when the
 * service is stopped first; each broadcast carries the request's extras. No partial file stays.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";

    /**
     * One thread: requests run one after another in arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf(startId) is ignored while a later start is pending, so queued requests
                // keep the service alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The download under way and the ones still queued end as CANCELLED.
        cancelled = true;
        // shutdown does not interrupt, so queued tasks still run and reach the cancelled check; a
        // read already blocked completes before the loop sees the flag.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void download(Intent request) {
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        ArrayList<String> unacceptableMimeTypes =
                request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // Checked before DOWNLOADING is sent, so a request cancelled before it starts never
        // reports it.
        if (cancelled) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        try {
            // An existing file without OVERWRITE is an error, and that file is left as it was.
            if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                throw new IOException(toPath + " already exists");
            }
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Compared by media type alone, lowercased: text/html; charset=utf-8 becomes
            // text/html, so list entries must be lowercase; no check when the header or the list
            // is missing.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // -1 when the server gives no length, and sent on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // One PROGRESS broadcast per read, so per up to 16384 bytes.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", progress.putExtras(request));
                }
            }
            if (cancelled) {
                broadcast("CANCELLED", request);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", request);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException exception) {
            // The message is exception.toString(), so it starts with the class name, e.g.
            // java.io.IOException: HTTP 404 followed by the server's message.
            Intent error = new Intent().putExtras(request);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", exception.toString());
            broadcast("ERROR", error);
        } finally {
            // After a successful rename the part file is gone, so this only clears what a failed
            // or cancelled copy left.
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String result, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        localBroadcastManager.sendBroadcast(intent);
    }
}
