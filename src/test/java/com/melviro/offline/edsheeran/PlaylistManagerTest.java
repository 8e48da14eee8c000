package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.util.List;

/** The playlist manager's jobs, started with the intents Audio528668 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio528668_playlist.json";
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
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio528668_PlaylistManager.class).create().get();
        Audio528668_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts each intent as startService would, then waits for the worker and the broadcasts. */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            manager.onStartCommand(intent, 0, ++startId);
        }
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // As Audio528668.requestPlaylistLoad, savePlaylist and requestPlaylistExpand build them.
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio528668_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent save(String filename) {
        return new Intent(ACTION + "SAVE", null, app, Audio528668_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio528668/playlist_969162_841388_528668";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "com.melviro.offline.edsheeran.Audio528668";
        Audio528668_PlaylistManager.setCurrentPlaylist(builder.build());
        return new Intent(ACTION + "EXPAND", null, app, Audio528668_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528668_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528668_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528668_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528668_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private PlaylistStatus status() {
        return Audio528668_PlaylistManager.readStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackFreshWithItsId() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio528668/playlist_969162_841388_528668";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.setTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[] {"A", "Bé \"quoted\""}, null, new String[] {"asset", "remote", "live_stream"});
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        saved.trackPosition = 1500;
        saved.items.get(1).artist = "Artist";
        Audio528668_PlaylistManager.setCurrentPlaylist(saved);
        start(save(FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        Audio528668_PlaylistManager.setCurrentPlaylist(null);
        start(load(86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio528668_PlaylistManager.getCurrentPlaylist();
        // Everything Audio528668.syncServicePlaylist compares, plus the position
        assertEquals(saved.storageKey, loaded.storageKey);
        assertEquals(saved.ownerClass, loaded.ownerClass);
        assertEquals("Audio528668", loaded.folder);
        assertEquals(saved.loadMode, loaded.loadMode);
        assertEquals(saved.expanderState, loaded.expanderState);
        assertEquals(saved.shuffleMode, loaded.shuffleMode);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(1500, loaded.trackPosition);
        assertTrue(loaded.matches(saved));
    }

    @Test
    public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        start(load(86400000L));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Audio528668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        start(save(FILE));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        received.clear();
        start(load(86400000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // createLoadIntent sets no age limit, so the same file loads
        start(Audio528668_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());

        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        start(load(0L));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTrackArraysThenSaves() throws Exception {
        start(expand());
        Playlist expanded = Audio528668_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio528668/playlist_969162_841388_528668", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] titles = app.getResources().getStringArray(R.array.Audio528668_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // Each shipped asset opens from the playlist's folder, as the player opens it
        for (AudioItem item : expanded.items) {
            app.getAssets().openFd(expanded.folder + "/" + item.uri).close();
        }
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        start(load(0L));
        assertEquals(expanded.items, Audio528668_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsLoadInProgressAndQueuedExpand() throws Exception {
        // A named pipe holds the load open until the test writes to it, after the cancel.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio528668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        manager.onStartCommand(load(0L), 0, ++startId);
        for (int i = 0; i < 500 && status() != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        manager.onStartCommand(expand(), 0, ++startId);
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio528668_PlaylistManager.class), 0, ++startId);
        String stored = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"x\",\"items\":[]}";
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(stored.getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedEarly) {
            // the cancelled load may close its end first
        }
        start();
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(last("PLAYLIST_EXPANDED"));
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void emptyFilenameIsAnError() {
        start(new Intent(ACTION + "LOAD", null, app, Audio528668_PlaylistManager.class).putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        Audio528668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        start(save(""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
