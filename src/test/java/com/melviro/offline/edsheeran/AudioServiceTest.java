/*
 * Runs AudioService under Robolectric by calling onStartCommand on the instance directly with
 * PLAY, PAUSE, NEXT, PREV and STOP intents, then checking what it reports through local
 * broadcasts. setUp registers a receiver for four broadcast actions and makes every shadow media
 * player use one fixed ten-second MediaInfo, recording each DataSource it opens. It then creates
 * the service and takes the instance from the binder returned for START. Each send idles the main
 * looper, so broadcasts posted by player callbacks are recorded before a test reads them. states
 * and lastTitle clear the recorded list, so each assertion sees only what happened since the
 * previous read.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melviro.offline.edsheeran.Playlist.RepeatMode;
import com.melviro.offline.edsheeran.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Drives AudioService with the intents the screen sends and reads the broadcasts the screen reads.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in milliseconds that every shadow player reports; afterLastTrackEnds idles one
     * millisecond past it so the completion callback fires.
     */
    private static final int DURATION = 10000;
    /**
     * Every broadcast received, in arrival order; cleared by states, lastTitle and
     * afterLastTrackEnds.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the MediaInfo provider, so its last entry shows which file or URL the service most
     * recently opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    /**
     * Provides the URLs of the two remote tracks; closed in tearDown.
     */
    private TestServer server;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * One instance is returned for every source, so an error scheduled on it applies to whichever
     * track plays next.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        mediaInfo = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The provider returns the same info for any source, so the asset, remote and cached
        // tracks all prepare with a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return mediaInfo;
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.melviro.offline.edsheeran.broadcast." + name);
        }
        // IntentFilter matching requires every category of a broadcast to be listed in the filter,
        // so this lets broadcasts that carry DEFAULT through.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs only onCreate; commands are later delivered by send, not through the
        // controller.
        controller = Robolectric.buildService(AudioService.class).create();
        // The screen binds with START and reads the service from the binder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent("com.melviro.offline.edsheeran.audio.action.START", null, app, AudioService.class));
        // Every call in the tests goes through this reference.
        service = (AudioService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        // Both are static: other tests must not find this test's cache map or playlist
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio528668_PlaylistManager.setCurrentPlaylist(null);
    }

    private Playlist playlist(String id, RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The storage key's folder is the assets folder of the asset track
        builder.storageKey = "Audio528668/" + id;
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.setTracks(new String[]{"track_01.mp3", server.url("/two.mp3"), server.url("/three.mp3")},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"asset", "remote", "remote"});
        return builder.build();
    }

    // As the screen's playTrack: hand over the playlist, then PLAY with the track index
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Resetting the queue index and the ready flag before PLAY means repeated calls, as in
        // afterLastTrackEnds, start from the same service state whatever played before.
        service.queueIndex = 0;
        service.setReady(false);
        send(service.getPlayAction(), index);
    }

    /**
     * A negative index sends no extras; PAUSE, NEXT, PREV and STOP are sent with -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", index);
            intent.putExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
        }
        // Calling onStartCommand directly runs the command on the test thread; idling the main
        // looper then runs posted player callbacks and delivers queued local broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in order, one extra from every recorded broadcast of the given action without
     * clearing the list; String.valueOf turns a state enum or a number into text and a missing
     * extra into "null".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (("com.melviro.offline.edsheeran.broadcast." + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get("com.melviro.offline.edsheeran.extra." + extra)));
            }
        }
        return values;
    }

    // States broadcast since the last call
    private String states() {
        // List.toString yields the "[Preparing, Playing]" form that the assertions compare.
        String states = extras("STATE_CHANGED", "STATE").toString();
        broadcasts.clear();
        return states;
    }

    private String lastTitle() {
        List<String> titles = extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        broadcasts.clear();
        // Returns null when no title was broadcast, which afterLastTrackEnds uses to mean playback
        // stopped without moving on.
        return titles.isEmpty() ? null : titles.get(titles.size() - 1);
    }

    @Test
    public void playsPausesResumesAndStopsInTheForeground() {
        playTrack(playlist("list", RepeatMode.OFF, ShuffleMode.SEQUENTIAL), 0);
        assertEquals("[One]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("[Preparing, Playing]", states());
        // Tapping the notification opens the screen with "fromNotification"
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent, so
        // its extras and target component can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals("com.melviro.offline.edsheeran.Audio528668", open.getComponent().getClassName());

        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", states());
        // After a pause the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        int position = service.getPosition();
        // PLAY on a paused track resumes it: the state goes straight to Playing with no Preparing
        // step.
        send(service.getPlayAction(), 0);
        assertEquals("[Playing]", states());
        // The position stays equal because the looper clock does not move between the pause and
        // this check.
        assertEquals(position, service.getPosition());

        // STOP both reports Stopped and drops the current track.
        send(service.getStopAction(), -1);
        assertEquals("[Stopped]", states());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextPreviousAndSeek() {
        playTrack(playlist("list", RepeatMode.OFF, ShuffleMode.SEQUENTIAL), 0);
        assertEquals("One", lastTitle());
        // NEXT moves from the asset at index 0 to index 1, a remote URL, so the service reports
        // streaming.
        send(service.getNextAction(), -1);
        assertEquals("Two", lastTitle());
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals("One", lastTitle());

        // seekTo is called directly; its position broadcast arrives only once the looper is idled.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[4000]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
        assertEquals(4000, service.getPosition());
    }

    // Plays the last track to its end under a playlist's modes; returns the title played next
    private String afterLastTrackEnds(RepeatMode repeat, ShuffleMode shuffle) {
        // Index 2 is the last track; putting both modes into the id gives each call its own
        // storage key.
        playTrack(playlist("list-" + repeat + shuffle, repeat, shuffle), 2);
        // Drops the Preparing, Playing and "Three" broadcasts so lastTitle reports only the track
        // chosen after completion.
        broadcasts.clear();
        // Advancing the clock to one millisecond past the track length lets the shadow player
        // finish and fire completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        return lastTitle();
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // With repeat off, the last track ends with no new title and the service stops.
        assertEquals(null, afterLastTrackEnds(RepeatMode.OFF, ShuffleMode.SEQUENTIAL));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // ONE_TRACK replays Three, while ALL_TRACKS wraps round to index 0.
        assertEquals("Three", afterLastTrackEnds(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL));
        assertEquals("One", afterLastTrackEnds(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL));
        // Shuffled, the next track is the one after it in the shuffle order
        String next = afterLastTrackEnds(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        assertNotEquals("Three", next);
        // The shuffle order is random, so the expected title is read from the playlist's current
        // item rather than fixed.
        assertEquals(service.getPlaylist().getCurrentItem().title, next);
    }

    @Test
    public void playerErrorReachesError() {
        // Because mediaInfo is shared, the error fires 1000 ms into whichever track plays, here
        // remote track 1.
        mediaInfo.scheduleErrorAtOffset(1000, 1, -1004);
        playTrack(playlist("list", RepeatMode.OFF, ShuffleMode.SEQUENTIAL), 1);
        broadcasts.clear();
        // 1500 ms passes the error offset but stays short of the 10000 ms track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The message carries the track title and both codes given to the error callback.
        assertEquals("[Unable to play Two (what 1, extra -1004)]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertEquals("[Stopped]", states());
    }

    // Context menu "download and play": once downloaded, the service loads the named playlist
    // through the manager and plays the track from the cached file.
    @Test
    public void downloadAndPlayPicksUpTheLoadedPlaylist() throws Exception {
        // Saved under storage key "Audio528668/stored" to the file that the load intent later
        // reads.
        Playlist stored = playlist("stored", RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // onHandleIntent is called directly, so the save completes on the test thread before the
        // next step.
        Audio528668_PlaylistManager manager = Robolectric.buildIntentService(Audio528668_PlaylistManager.class).create().get();
        Audio528668_PlaylistManager.setCurrentPlaylist(stored);
        Intent save = new Intent("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.SAVE", null, app, Audio528668_PlaylistManager.class);
        save.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", "Audio528668_playlist.json");
        manager.onHandleIntent(save);
        // The downloaded file of track 1
        String url = stored.getUri(1);
        String path = new File(app.getFilesDir(), "two.mp3").getAbsolutePath();
        AudioCacheMap map = new AudioCacheMap(null);
        // Records a local path for track 1's URL and marks it cached, which is what makes the
        // service open the file instead of streaming.
        map.setPath(url, path);
        map.setCacheFlag(url, true);
        // Stored under the same name that tearDown clears.
        AudioCacheService.putCacheMap("audio_cache.dat", map);

        // Sent without setPlaylist: the service gets only the playlist id, the manager prefix and
        // a PendingIntent through which it asks for the list to be loaded.
        Intent play = new Intent("com.melviro.offline.edsheeran.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", 1);
        play.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_ID", stored.id);
        play.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_MANAGER_PREFIX", Audio528668_PlaylistManager.getActionPrefix());
        play.putExtra("com.melviro.offline.edsheeran.extra.TITLE", "Two");
        Intent load = Audio528668_PlaylistManager.createLoadIntent(app, "Audio528668_playlist.json");
        play.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service cannot play yet; it starts the load intent and waits for the playlist.
        service.onStartCommand(play, 0, 1);

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Running the load by hand on the manager loads the saved list, and after the looper is
        // idled the service has taken it up.
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored.id, service.getPlaylist().id);
        assertEquals("Two", lastTitle());
        assertTrue(service.isPlaying());
        // Playback uses the cached path, not the URL: the service is not streaming and the last
        // source opened is that path.
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(path), sources.get(sources.size() - 1));
    }
}
