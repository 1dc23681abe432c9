/*
 * Drives AudioCacheService under Robolectric through its start commands and its LocalBinder,
 * checking the local broadcasts it sends and the files it leaves. Robolectric records started
 * services without running them, so runNextService pops the next start intent, builds that
 * service, runs its work on the test thread, then drains the main looper to deliver what it
 * broadcast. The tests thereby choose when each queued helper runs. serve starts a loopback
 * HttpServer for the download tests.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.";
    /**
     * The service's own actions, under AudioCache.broadcast.; the helper services put their class
     * names after the prefix instead.
     */
    private static final String SAVED = PREFIX + "AudioCache.broadcast.SAVED";
    private static final String LOADED = PREFIX + "AudioCache.broadcast.LOADED";
    private static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    /**
     * Only used as a key or as a download cancelled before it connects, so no request goes to this
     * host.
     */
    private static final String RAIN = "http://host/rain.mp3";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every controller built is kept so tearDown destroys it and each service's onDestroy runs.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Broadcasts broadcasts;
    private HttpServer server;

    @Before
    public void setUp() {
        // Registered before each test so the broadcasts of startServiceOn are recorded too.
        broadcasts = Broadcasts.listen(SAVED, LOADED, ERROR, DOWNLOADED, ALREADY_IN_CACHE, DELETED);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        broadcasts.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService startService() {
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        // The START action creates and starts the service with start id 1.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        controllers.add(controller);
        IBinder binder = controller.get().onBind(start);
        // onBind returns a LocalBinder, which gives back the service instance itself.
        return ((LocalBinder<AudioCacheService>) binder).getService();
    }

    /** The service, bound, with a new cache file selected as its current cache. */
    private AudioCacheService startServiceOn(String cacheFileName) throws Exception {
        AudioCacheService service = startService();
        // Selecting a file starts a service, run here; savedCacheLoadsBackAsTheCurrentCache checks
        // that for a file not yet written this ends in ERROR.
        service.selectCache(cacheFileName, false);
        runNextService();
        return service;
    }

    private static void command(AudioCacheService service, String action, String extra, String value) {
        // Called directly, with start id 2 each time, so the service handles the command at once.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra." + extra, value), 0, 2);
    }

    /** Android's part: starts the next service that the app asked for and lets it do its work. */
    @SuppressWarnings("unchecked")
    private Intent runNextService() throws Exception {
        // Pops the oldest start request; with none queued this is null and the next line fails.
        Intent intent = shadowOf(application).getNextStartedService();
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        Service service = controller.get();
        // Work is invoked directly: download instead of onStartCommand keeps it off the executor,
        // and onHandleIntent skips the foreground step. AudioCacheUpdater is an AudioCacheSaver,
        // so the saver branch covers it, and anything else is taken to be a loader.
        if (service instanceof FileDownloader) {
            ((FileDownloader) service).download(intent);
        } else if (service instanceof AudioCacheSaver) {
            ((AudioCacheSaver) service).onHandleIntent(intent);
        } else {
            ((AudioCacheLoader) service).onHandleIntent(intent);
        }
        // Local broadcasts are posted to the main looper, so they reach the service only once it
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void savedCacheLoadsBackAsTheCurrentCache() throws Exception {
        AudioCacheService service = startServiceOn("saved.json");
        assertNotNull("a new cache file is not there to load", broadcasts.last(ERROR));
        service.setLastAccessedAndStatus(RAIN, 7, CacheItem.Status.READY);
        service.setDownloaded(RAIN, true);
        // An empty FILENAME saves the current cache, which the SAVED broadcast confirms as
        // saved.json.
        command(service, "SAVE_CACHE", "FILENAME", "");
        runNextService();
        assertEquals("saved.json", broadcasts.last(SAVED).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(application.getFileStreamPath("saved.json").exists());

        // Cleared so that LOADED then showing it true proves the value came from the file.
        service.setDownloaded(RAIN, false);
        command(service, "LOAD_CACHE", "FILENAME", "saved.json");
        runNextService();
        assertNotNull(broadcasts.last(LOADED));
        assertTrue(service.isDownloaded(RAIN));
        assertEquals(7, service.getItem(RAIN).lastAccessed);

        // Loads saved.json while other.json is current, then selects saved.json again: a later
        // load of it must still start a service.
        service.selectCache("other.json", false);
        runNextService();
        command(service, "LOAD_CACHE", "FILENAME", "saved.json");
        runNextService();
        service.selectCache("saved.json", false);
        command(service, "LOAD_CACHE", "FILENAME", "saved.json");
        assertNotNull("a file loaded while another was current never loads again",
                shadowOf(application).peekNextStartedService());
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterSaved() throws Exception {
        AudioCacheService service = startServiceOn("queued.json");
        command(service, "SAVE_CACHE", "FILENAME", "queued.json");
        command(service, "LOAD_CACHE", "FILENAME", "queued.json");
        // Only the saver has started; the load is held until the save has run, then follows it.
        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(),
                runNextService().getComponent().getClassName());
        assertNotNull(broadcasts.last(LOADED));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        AudioCacheService service = startServiceOn("old.json");
        service.setStatus(RAIN, CacheItem.Status.READY);
        command(service, "SAVE_CACHE", "FILENAME", "old.json");
        runNextService();
        service.selectCache("current.json", false);
        runNextService();
        service.setStatus("http://host/wind.mp3", CacheItem.Status.READY);

        // Started through the application so runNextService picks it up like any service the app
        // starts; MERGE_AND_DELETE is echoed on LOADED for the service to act on.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old.json")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        runNextService();
        assertEquals("old.json", broadcasts.last(LOADED).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.contains(RAIN));
        assertTrue(service.contains("http://host/wind.mp3"));
        // The file goes after LOADED is handled, so the check polls instead of asserting at once.
        Broadcasts.await(() -> !application.getFileStreamPath("old.json").exists());
    }

    @Test
    public void mapPastItsSizeDeletesItsLeastRecentlyAccessedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Records each eviction as the URI followed by deleted or kept.
        AudioCacheMap map = new AudioCacheMap(2,
                (fromUri, path, succeeded) -> deleted.add(fromUri + (succeeded ? " deleted" : " kept")));
        // The map does not create its folder.
        new File(map.getDirectory()).mkdirs();
        for (int lastAccessed = 1; lastAccessed <= 2; lastAccessed++) {
            String fromUri = "http://host/" + lastAccessed + ".mp3";
            map.setFileName(fromUri, lastAccessed + ".mp3");
            map.setDownloaded(fromUri, true);
            map.setLastAccessed(fromUri, lastAccessed);
            assertTrue(new File(map.getPath(fromUri)).createNewFile());
        }
        // setStatus on a new URI adds a third item past maxSize 2, so the downloaded item with the
        // lowest lastAccessed, 1, is evicted; the new one is not downloaded and stays.
        map.setStatus("http://host/3.mp3", CacheItem.Status.QUEUED);
        // The file is deleted by an AsyncTask, so the callback comes later.
        Broadcasts.await(() -> !deleted.isEmpty());
        assertEquals(List.of("http://host/1.mp3 deleted"), deleted);
        assertFalse(new File(map.getDirectory(), "1.mp3").exists());
        assertTrue(map.contains("http://host/2.mp3"));
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + path).getBytes("UTF-8");
            // Paths starting /page get text/html with a charset, to reach the media-type split;
            // /missing gets 404; all others get audio/mpeg, with a body of sound of and the path.
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void downloadsSoundsThenDeletesOne() throws Exception {
        String url = serve();
        AudioCacheService service = startServiceOn("downloads.json");
        command(service, "DOWNLOAD", "FROM_URI", url + "rain.mp3");
        command(service, "DOWNLOAD", "FROM_URI", url + "wind.mp3");
        runNextService();
        // Each run handles one of the two queued downloads.
        runNextService();
        for (String sound : new String[] {"rain.mp3", "wind.mp3"}) {
            assertTrue(service.isDownloaded(url + sound));
            assertEquals(new File(service.getCacheDirectory(), sound).getPath(), service.getPath(url + sound));
            assertTrue(new File(service.getPath(url + sound)).exists());
        }
        assertEquals(2, broadcasts.all(DOWNLOADED).size());
        // The service has left the foreground once its downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat without OVERWRITE is answered with ALREADY_IN_CACHE and starts no download, so
        // no notification is posted.
        command(service, "DOWNLOAD", "FROM_URI", url + "rain.mp3");
        assertEquals(url + "rain.mp3", broadcasts.last(ALREADY_IN_CACHE).getStringExtra(PREFIX + "extra.FROM_URI"));
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // Cleared so the next run takes the overwrite download.
        shadowOf(application).clearStartedServices();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url + "rain.mp3")
                .putExtra(PREFIX + "extra.OVERWRITE", true), 0, 3);
        runNextService();
        // generateFileName finds rain.mp3 taken on disk and by the item, so the new download goes
        // to rain_1.mp3 and the old file stays.
        assertEquals("rain_1.mp3", service.getFileName(url + "rain.mp3"));
        assertTrue(new File(service.getCacheDirectory(), "rain.mp3").exists());

        String path = service.getPath(url + "rain.mp3");
        command(service, "DELETE", "FROM_URI", url + "rain.mp3");
        // The file is deleted in the background and reported later, so this polls for DELETED.
        Broadcasts.await(() -> broadcasts.last(DELETED) != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url + "rain.mp3"));
    }

    @Test
    public void refusedDownloadsSendTheirReasonAndLeaveNoFile() throws Exception {
        String url = serve();
        AudioCacheService service = startServiceOn("refused.json");
        // Each case is a path and text its error message must contain: the media type for a
        // refused content type, the status code for a failed request.
        String[][] cases = {{"page.mp3", "text/html"}, {"missing.mp3", "404"}};
        for (String[] refused : cases) {
            shadowOf(application).clearStartedServices();
            command(service, "DOWNLOAD", "FROM_URI", url + refused[0]);
            // TO_PATH comes from the downloader's intent, which the service built.
            String toPath = runNextService().getStringExtra(PREFIX + "extra.TO_PATH");
            Intent error = broadcasts.last(ERROR);
            // The service's ERROR carries the source URI in FILE.
            assertEquals(url + refused[0], error.getStringExtra(PREFIX + "extra.FILE"));
            assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(refused[1]));
            // No file is left at the target.
            assertFalse(new File(toPath).exists());
            assertFalse(service.isDownloaded(url + refused[0]));
        }
    }

    @Test
    public void downloaderStoppedBeforeItStartsCancelsTheDownload() throws Exception {
        AudioCacheService service = startServiceOn("cancelled.json");
        command(service, "DOWNLOAD", "FROM_URI", RAIN);
        Intent request = shadowOf(application).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().destroy();
        downloader.get().download(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(RAIN).status);
        assertFalse(new File(service.getPath(RAIN)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        String url = serve();
        AudioCacheService service = startServiceOn("elsewhere.json");
        command(service, "DOWNLOAD", "FROM_URI", url + "rain.mp3");
        service.selectCache("here.json", false);
        // Two runs handle the downloader and the service selectCache started; the download
        // finishes while here.json is current, and the service hands it to AudioCacheUpdater, run
        // third.
        runNextService();
        runNextService();
        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
        assertEquals(url + "rain.mp3", broadcasts.last(DOWNLOADED).getStringExtra(PREFIX + "extra.FROM_URI"));
        // elsewhere.json now records the download on disk, while the current cache never gets the
        // URI.
        assertTrue(AudioCacheMap.read(application, "elsewhere.json").isDownloaded(url + "rain.mp3"));
        assertFalse(service.contains(url + "rain.mp3"));
    }
}
