/*
 * Exercises Audio528668_PlaylistManager by passing LOAD, SAVE, EXPAND and CANCEL intents to
 * onStartCommand, as startService would, then checking the status it stores and the local
 * broadcasts it sends. The manager handles intents on its IntentService worker looper, which is
 * read by reflection. start idles that looper first and then the main looper, where
 * LocalBroadcastManager delivers. The playlist to save or expand is passed in through the
 * manager's static current playlist, which setUp clears, and loaded or expanded results are read
 * back from there. startId is incremented for each command, so every command gets its own id, as
 * startService gives.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs, started with the intents Audio528668 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Resolved by getFileStreamPath inside the app's files directory; every save and load in these
     * tests uses it.
     */
    private static final String FILE = "Audio528668_playlist.json";
    /**
     * Prefixes to which extra, action and broadcast names are appended.
     */
    private static final String EXTRA = "com.melviro.offline.edsheeran.PlaylistManager.extra.";
    private static final String ACTION = "com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.";
    private static final String BROADCAST = "com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.";

    private Application app;
    private Audio528668_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Created through the controller so that IntentService.onCreate starts the worker thread
        // and its looper before any command.
        manager = Robolectric.buildService(Audio528668_PlaylistManager.class).create().get();
        // Clears a static playlist that an earlier test in the same process may have left.
        Audio528668_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts each intent as startService would, then waits for the worker and the broadcasts. */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // Each intent is queued for the worker thread, which handles them one at a time in
            // order.
            manager.onStartCommand(intent, 0, ++startId);
        }
        // mServiceLooper is IntentService's private worker looper; idling it waits until every
        // queued intent is handled.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).idle();
        // Runs after the worker so the broadcasts it posted are delivered to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The intents as Audio528668's requestPlaylistLoad, savePlaylist and requestPlaylistExpand build them
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, app, Audio528668_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The age limit in milliseconds, checked against the file's saved time; 86400000 is one day.
     */
    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Sets a current playlist holding only a storage key and repeat mode, then asks for it to be
     * filled from four string-array resources and saved to FILE.
     */
    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio528668/playlist_969162_841388_528668";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio528668_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528668_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528668_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528668_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528668_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The given extra of the last broadcast of that action, or "none" without one. */
    private String last(String action, String extra) {
        // Scans every received broadcast, so the latest match wins; a matching broadcast without
        // the extra yields null rather than "none".
        String found = "none";
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent.getStringExtra(EXTRA + extra);
            }
        }
        return found;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored, using the app context.
        return Audio528668_PlaylistManager.readStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackFreshWithItsId() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio528668/playlist_969162_841388_528668";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Three files but only two titles and no descriptions, a non-ASCII title with quotes, and
        // a live stream type test the round trip with short and null arrays and with escaping.
        builder.setTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[] {"A", "Bé \"quoted\""}, null, new String[] {"asset", "remote", "live_stream"});
        Playlist saved = builder.build();
        // Current index, position and an artist changed after building must also survive the save.
        saved.setCurrentIndex(2);
        saved.trackPosition = 1500;
        saved.items.get(1).artist = "Artist";
        Audio528668_PlaylistManager.setCurrentPlaylist(saved);
        start(intent("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(FILE, last("PLAYLIST_SAVED", "FILENAME"));

        // Cleared so that the loaded list can only have come from the file.
        Audio528668_PlaylistManager.setCurrentPlaylist(null);
        start(load(86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.id, last("PLAYLIST_LOADED", "PLAYLIST_ID"));
        Playlist loaded = Audio528668_PlaylistManager.getCurrentPlaylist();
        assertEquals(fields(saved), fields(loaded));
        // The folder is the part of the storage key before the slash.
        assertEquals("Audio528668", loaded.folder);
    }

    // What Audio528668.syncServicePlaylist compares, and the position
    private static List<Object> fields(Playlist p) {
        // Lists compare element by element with equals, so items and shuffleOrder must be equal
        // after the round trip.
        return Arrays.asList(p.id, p.storageKey, p.ownerClass, p.folder, p.loadMode, p.expanderState, p.repeatMode,
                p.shuffleMode, p.items, p.shuffleOrder, p.getCurrentIndex(), p.trackPosition);
    }

    @Test
    public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        // No file has been written yet in this test, so the load reports NOT_FOUND.
        start(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED", "STATUS"));

        // An empty playlist is enough to produce a file to backdate.
        Audio528668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        start(intent("SAVE", FILE));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets the saved time to two days ago, past the one-day limit, and leaves the rest of the
        // JSON unchanged.
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start(load(86400000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED", "STATUS"));
        // createLoadIntent sets no age limit, so the same file loads
        start(Audio528668_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());

        // Content that is not JSON gives ERROR_LOADING rather than NOT_FOUND or STALE.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        start(load(0L));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED", "STATUS"));
    }

    @Test
    public void expandBuildsFromTrackArraysThenSaves() throws Exception {
        start(expand());
        Playlist expanded = Audio528668_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio528668/playlist_969162_841388_528668", last("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        // Index 2's title matching the resource array shows that expansion keeps array order.
        assertEquals(app.getResources().getStringArray(R.array.Audio528668_track_titles)[2], expanded.getItem(2).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // Each shipped asset opens from the playlist's folder, as the player opens it
        for (AudioItem item : expanded.items) {
            app.getAssets().openFd(expanded.folder + "/" + item.uri).close();
        }
        // SAVE_AFTER_EXPANDING makes the expand job also save, leaving the status at SAVED.
        assertEquals(PlaylistStatus.SAVED, status());
        // Reloading the saved file yields items equal to the expanded ones.
        start(load(0L));
        assertEquals(expanded.items, Audio528668_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsLoadInProgressAndQueuedExpand() throws Exception {
        // A named pipe holds the load open until the test writes to it, after the cancel.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // A non-zero exit from mkfifo fails the test here instead of later.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Queued without start, because start waits for the worker, and the worker blocks opening
        // the pipe for reading until a writer opens it.
        manager.onStartCommand(load(0L), 0, ++startId);
        // Polls for up to 500 × 10 ms, five seconds, until the worker reports LOADING, so the
        // cancel arrives while the load is blocked reading.
        for (int i = 0; i < 500 && status() != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        // The expand is queued behind the blocked load before CANCEL arrives, so the cancel has to
        // reach both the running job and the queued one.
        manager.onStartCommand(expand(), 0, ++startId);
        manager.onStartCommand(intent("CANCEL", null), 0, ++startId);
        // A fresh, valid playlist: an uncancelled load would succeed and broadcast
        // PLAYLIST_LOADED.
        String stored = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"x\",\"items\":[]}";
        // Opening the pipe for writing releases the blocked reader.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(stored.getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedEarly) {
            // the cancelled load may close its end first
        }
        // Removes the pipe so no special file is left in the files directory.
        pipe.delete();
        // With no intents, start only waits for the worker and the main looper.
        start();
        assertEquals("none", last("PLAYLIST_LOADED", "FILENAME"));
        assertEquals("none", last("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        // The broadcasts arrive in queue order: the load's cancellation first, then the expand's.
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void emptyFilenameIsAnError() {
        // An empty filename is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", last("ERROR", "STATUS"));
        // A current playlist is set so that the empty name is the only problem with the SAVE.
        Audio528668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        start(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", last("ERROR", "STATUS"));
    }
}
