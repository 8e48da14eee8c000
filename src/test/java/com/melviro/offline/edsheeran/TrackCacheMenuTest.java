/*
 * Each test puts the screen's shipped playlist plus one track served by a local TestServer into
 * the player before launch, so the screen adopts it and the extra track sits at row remote. pick
 * clicks an entry in that row's menu, and settle delivers what it started. The cache map the tests
 * read is static and looked up by file name, and close clears it along with the current playlist.
 * The last test instead refreshes from the options menu and follows the status written to shared
 * preferences.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;

import com.melviro.offline.edsheeran.AudioService.PlaybackState;
import com.melviro.offline.edsheeran.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache entries of a remote track's context menu, and the options menu's refresh. */
@RunWith(RobolectricTestRunner.class)
public class TrackCacheMenuTest {
    /**
     * Four bytes padded with zeros to 400, the length the downloaded file must have.
     */
    private static final byte[] BODY = Arrays.copyOf(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64}, 400);
    private ScreenTestSupport s;
    private TestServer server;
    private String url;
    private int remote;

    @Before
    public void launch() throws IOException {
        s = new ScreenTestSupport();
        server = new TestServer().serve("/remote.mp3", "audio/mpeg", BODY);
        url = server.url("/remote.mp3");
        // The player already holds the screen's playlist plus a remote track: the screen adopts it.
        String[] files = s.app.getResources().getStringArray(R.array.Audio528668_track_files);
        // The count of shipped files, which is also the zero-based row of the appended track: with
        // 10 shipped files the remote track is row 10.
        remote = files.length;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(s.app);
        builder.storageKey = "Audio528668/playlist_969162_841388_528668";
        builder.setTracks(append(files, url), append(s.titles(), "Remote"), null, null);
        s.player.setPlaylist(builder.build());
        s.launch();
    }

    @After
    public void close() {
        s.close();
        server.close();
        // Both are static: later tests must not find this test's cache map or playlist.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio528668_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String[] append(String[] values, String value) {
        String[] all = Arrays.copyOf(values, values.length + 1);
        all[values.length] = value;
        return all;
    }

    /** Long-presses the remote row: the index of the entry with that title in its menu, or -1. */
    private int find(int title) {
        return s.findInTrackMenu(remote, title);
    }

    private int group(int title) {
        // find long-presses again and opens a new menu; a missing entry gives -1, and the lookup
        // below then fails.
        int i = find(title);
        return ((MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(i)).getGroupId();
    }

    /** Picks the entry; what it starts waits for settle. */
    private void pick(int title) {
        int i = find(title);
        // The message is the entry's text, so a missing entry is named in the failure.
        assertTrue(s.app.getString(title), i >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    private AudioCacheMap cache() {
        // Looked up on each call, so every assertion reads whatever map is registered under that
        // name at the time.
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    @Test
    public void downloadThenDeleteTheCachedFile() {
        // Group 15 streams the track, 14 plays its downloaded file.
        assertEquals(15, group(R.string.audio_context_menu_play));
        pick(R.string.audio_context_menu_download);
        // settle delivers the started services, which fetch the file from the local server.
        s.settle();
        File file = new File(cache().getCachePath(url));
        assertTrue(cache().isFileCached(url) && file.getParent().equals(cache().getCacheDir()));
        assertEquals(BODY.length, file.length());
        // Once the file is cached, play moves to group 14 and Download leaves the menu.
        assertEquals(14, group(R.string.audio_context_menu_play));
        assertEquals(-1, find(R.string.audio_context_menu_download));
        pick(R.string.audio_context_menu_delete_cached_file);
        s.settle();
        // Deleting removes both the file and the map entry, and Download is offered again.
        assertFalse(file.exists() || cache().isFileCached(url));
        assertTrue(find(R.string.audio_context_menu_download) >= 0);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        pick(R.string.audio_context_menu_download_and_play);
        s.settle();
        assertTrue(new File(cache().getCachePath(url)).exists());
        assertEquals(PlaybackState.Playing, s.player.getState());
        assertFalse(s.player.isStreaming());
        assertEquals("Remote", s.text(R.id.track_title));
    }

    @Test
    public void cancelWhileQueuedLeavesNoFile() {
        pick(R.string.audio_context_menu_download);
        // No settle yet, so the download is only queued and its intent still waits among the
        // started services.
        assertEquals(CacheStatus.QUEUED, cache().getStatus(url));
        assertEquals(-1, find(R.string.audio_context_menu_download));
        pick(R.string.audio_context_menu_cancel_download);
        // One running downloader gets both requests: the cancel comes while the download is queued.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The looper its start commands are handled on, read by field name; pausing it holds both
        // until they are queued.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // Every pending started intent goes to this downloader, with startIds counting from 1.
        for (int id = 1; shadowOf(s.app).peekNextStartedService() != null; id++) {
            downloader.get().onStartCommand(shadowOf(s.app).getNextStartedService(), 0, id);
        }
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        s.settle();
        downloader.destroy();
        assertEquals(CacheStatus.CANCELLED, cache().getStatus(url));
        String[] left = new File(cache().getCacheDir()).list();
        // list() returns null when the directory is missing; a missing and an empty directory both
        // count as no file left.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void pauseRewindAndStopReachThePlayer() {
        pick(R.string.audio_context_menu_play);
        s.settle();
        assertTrue(s.player.isPlaying() && s.player.isStreaming());
        // Advances the main looper clock by five seconds, so the paused position lands within 100
        // ms of 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        pick(R.string.audio_context_menu_pause);
        s.settle();
        assertEquals(PlaybackState.Paused, s.player.getState());
        assertEquals(5000, s.player.getPosition(), 100);
        pick(R.string.audio_context_menu_rewind);
        s.settle();
        assertEquals(0, s.player.getPosition());
        pick(R.string.audio_context_menu_stop);
        s.settle();
        assertEquals(PlaybackState.Stopped, s.player.getState());
    }

    @Test
    public void refreshExpandsTheListFromTheTrackArrays() {
        List<String> statuses = new ArrayList<>();
        SharedPreferences prefs = s.app.getSharedPreferences("com.melviro.offline.edsheeran.Audio528668.PlaylistManager", 0);
        // Records the value of each write to that preferences file, in order.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> statuses.add(p.getString(key, null));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        assertTrue(s.screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        s.settle();
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(PlaylistStatus.SAVED, Audio528668_PlaylistManager.readStatus(s.screen));
        // The list and the player now hold the expanded playlist: the shipped tracks alone.
        Playlist expanded = Audio528668_PlaylistManager.getCurrentPlaylist();
        // remote equals the shipped file count, so the extra track is gone after expanding.
        assertEquals(remote, s.list().getAdapter().getItemCount());
        // Identity checks: the manager, the adapter and the player hold the very same object.
        assertTrue(expanded == ((TrackAdapter) s.list().getAdapter()).playlist && expanded == s.player.getPlaylist());
    }
}
