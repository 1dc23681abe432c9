/*
 * Tests PlaylistManager by calling onHandleIntent directly on a service built with Robolectric, so
 * each intent is handled on the test thread before the next line. Playlist JSON is written into
 * the app's private files. Results are checked through three channels: broadcasts captured by
 * Broadcasts, the static current playlist shared with AudioService.playlist, and the status
 * returned by readStatus. setUp registers the recorder and clears the current playlist before each
 * test; tearDown unregisters it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import static com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for the SAVE, EXPAND and CANCEL intents built in this class.
     */
    private static final String ACTION_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm."
            + "Audioplayer_1599077227_d8a8497eeb.PlaylistManager.action.";

    private final Application application = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        // Registered before the service is built, so no broadcast sent during a test is missed.
        broadcasts = Broadcasts.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // Only create is run; the tests then deliver intents themselves.
        manager = Robolectric.buildService(PlaylistManager.class)
                .create().get();
        // The current playlist is static, so it is cleared here to keep a playlist loaded by one
        // test out of the next.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        broadcasts.stop();
    }

    /**
     * Writes a playlist with id "storm", name "Storm", the given timestamp and an empty track
     * list.
     */
    private void writePlaylistFile(String fileName, long timestamp) throws Exception {
        try (FileOutputStream out = application.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"storm\",\"name\":\"Storm\",\"timestamp\":" + timestamp
                    + ",\"tracks\":[]}").getBytes("UTF-8"));
        }
    }

    /**
     * Names the four array resources that expanding reads; the expand test below expects three
     * tracks built from them.
     */
    private Intent expandIntent() {
        return new Intent(ACTION_PREFIX + "EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types);
    }

    @Test
    public void loadsASavedPlaylistAndHandsItToAudioService() throws Exception {
        writePlaylistFile("storm.json", 1000L);
        manager.onHandleIntent(createLoadIntent(application, "storm.json"));
        assertEquals("storm", broadcasts.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        // assertSame checks that AudioService holds the very object the manager keeps as current,
        // not an equal copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals("Storm", AudioService.playlist.name);
        assertEquals(LoadStatus.FRESH, readStatus(application));
    }

    @Test
    public void loadsThatFailSayWhy() throws Exception {
        writePlaylistFile("old.json", 1000L);
        // The same timestamp of 1000 loaded as FRESH without a maximum age. Here the 60000 ms
        // limit is what leads to STALE.
        manager.onHandleIntent(createLoadIntent(application, "old.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertEquals("STALE", broadcasts.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        manager.onHandleIntent(createLoadIntent(application, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        try (FileOutputStream out = application.openFileOutput("text.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // The file exists but is not JSON, so the status changes from NOT_FOUND to ERROR_LOADING.
        manager.onHandleIntent(createLoadIntent(application, "text.json"));
        assertEquals("ERROR_LOADING", broadcasts.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // With an empty file name, the status goes out on BROADCAST_ERROR rather than
        // BROADCAST_PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(createLoadIntent(application, ""));
        assertEquals("ERROR_LOADING", broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsTheCurrentPlaylistThenSavesItWhole() throws Exception {
        writePlaylistFile("storm.json", 1000L);
        // Expanding acts on the current playlist, so one is loaded first.
        manager.onHandleIntent(createLoadIntent(application, "storm.json"));
        // Asking to save after expanding should produce both an EXPANDED and a SAVED broadcast.
        manager.onHandleIntent(expandIntent()
                .putExtra(EXTRA_FILENAME, "expanded.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("storm", broadcasts.last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("expanded.json", broadcasts.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // The loaded file had no tracks; all three come from the expansion.
        assertEquals(3, AudioService.playlist.tracks.size());

        // Changed through AudioService.playlist, which is the current playlist, so the SAVE below
        // must write this index.
        AudioService.playlist.currentIndex = 2;
        manager.onHandleIntent(new Intent(ACTION_PREFIX + "SAVE").putExtra(EXTRA_FILENAME, "copy.json"));
        assertEquals(LoadStatus.SAVED, readStatus(application));
        // Reloading replaces AudioService.playlist with what copy.json holds, so the checks that
        // follow read back the saved data.
        manager.onHandleIntent(createLoadIntent(application, "copy.json"));
        Playlist copy = AudioService.playlist;
        assertEquals(2, copy.currentIndex);
        assertEquals(3, copy.tracks.size());
        Playlist.Track track = copy.tracks.get(0);
        // File, title, description and track type of the first track, joined by spaces.
        assertEquals("thunderstorm.mp3 Thunderstorm Rolling thunder with heavy rain nature",
                track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // setUp cleared the current playlist, so there is nothing to expand.
        manager.onHandleIntent(expandIntent());
        assertEquals("ERROR_EXPANDING", broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelDuringALoadCancelsIt() throws Exception {
        writePlaylistFile("storm.json", 1000L);
        // CANCEL is given to onStartCommand with start id 1 before the load is handled, and the
        // load that follows is expected to report itself cancelled.
        manager.onStartCommand(new Intent(ACTION_PREFIX + "CANCEL"), 0, 1);
        manager.onHandleIntent(createLoadIntent(application, "storm.json"));
        Intent error = broadcasts.last(BROADCAST_ERROR);
        // Checked first so that a missing error broadcast fails with a clear assertion.
        assertNotNull(error);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
    }
}
