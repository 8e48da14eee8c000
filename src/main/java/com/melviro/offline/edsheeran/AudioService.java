/*
 * Runs playback for the app's screens. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT into
 * calls on the current playlist, and playCurrent builds a fresh MediaPlayer per track from an
 * asset, a cached file or the network; the player callbacks then move the state on. setState is
 * the one place that records the state, copies it into the playlist, broadcasts it and moves the
 * notification between foreground, plain and gone. A play request naming another playlist waits
 * for the playlist manager, which reaches the service through the static instance.
 */
package com.melviro.offline.edsheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melviro.offline.edsheeran.Playlist.AdvanceType;
import com.melviro.offline.edsheeran.Playlist.RepeatMode;
import com.melviro.offline.edsheeran.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the items of one playlist through a MediaPlayer. Screens bind it for its state and start it
 * with the PLAY, PAUSE, STOP, PREV and NEXT actions; it tells them what happens through local
 * broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The running service, for the playlist manager's static calls from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Set to 0 by the screens each time they hand over a playlist; counts the tracks started since.
     */
    public int queueIndex;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only when the current track's data source is its remote uri itself; reset for each
     * track.
     */
    private boolean streaming;
    /**
     * Kept from the last PLAY request that named a valid type, and sent with every state
     * broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * False once a screen has changed the playlist or its position from outside: the next command
     * announces the current track again, so a newly bound screen learns its title.
     */
    private volatile boolean ready;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // Download and play: the playlist id, track and title waited for while the manager loads it
    private String awaitedPlaylistId;
    private int awaitedTrack;
    private String awaitedTitle;
    /**
     * Written on the manager's worker thread through onPlaylistLoaded and read on the main thread
     * by the receiver, hence volatile.
     */
    private volatile Playlist loadedPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The player has a channel of its own, apart from the downloads' "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        unregisterPlaylistReceiver();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart without an intent, or an intent without an action, does nothing;
            // START_NOT_STICKY keeps the system from recreating the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        if (getPlayAction().equals(action)) {
            int type = intent.getIntExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
            // An index outside the enum keeps the previous type instead of throwing.
            if (type >= 0 && type < PlayerType.values().length) {
                playerType = PlayerType.values()[type];
            }
            // -1 by default, which play treats as invalid and replaces with the playlist's current
            // track.
            int index = intent.getIntExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_ID");
            // A download's play request names its playlist; one the service doesn't hold is loaded first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // At the first track previous rewinds the one playing.
                if (playlist.previous()) {
                    playCurrent();
                } else if (hasTrack()) {
                    seekTo(0);
                }
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // When advance reports no next track for a manual skip, playback stops and the
                // service ends.
                if (playlist.advance(AdvanceType.MANUAL)) {
                    playCurrent();
                } else {
                    stop();
                }
            }
        }
        // START only binds: as a start request it just gets the track announced below.
        if (!ready) {
            // Set before announcing, so only the first command after ready went false sends the
            // track again.
            ready = true;
            if (hasTrack()) {
                broadcastTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track resumes when it is the one asked for; a track already playing or preparing
     * goes on. Any other index starts that track, and an invalid one the playlist's current track.
     */
    private void play(int index) {
        // A missing or empty playlist ignores the request and leaves the state as it is.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with five items, index 7 is invalid; if the current index is 2 that track
            // is used, otherwise the first.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The match is by sameTrack, so an equal uri is enough, and the playlist's index moves to
        // the requested one even when nothing restarts.
        if (hasTrack() && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // The newest track asked for wins over a download still waiting for its playlist.
        unregisterPlaylistReceiver();
        awaitedPlaylistId = null;
        awaitedTitle = null;
        // Only one player holds resources at a time, and late callbacks from the released one fail
        // the mp == player checks.
        releasePlayer();
        currentItem = item;
        // Counts every track started here, repeats included, until the next reset to 0.
        queueIndex++;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Same rule as the screen's track info: asset uris are relative to the playlist's
                // folder, and a null or empty folder opens the uri as given.
                String path = item.uri;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + item.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
            } else {
                // A remote file the screen's audio cache holds plays from its downloaded copy.
                AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only an entry flagged as whole plays from disk; a partial or missing download
                // streams the uri.
                if (map != null && map.isFileCached(item.uri)) {
                    player.setDataSource(map.getCachePath(item.uri));
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
            return;
        }
        // ready is set first, so the next command does not announce this track a second time.
        ready = true;
        broadcastTrack();
        setState(PlaybackState.Preparing);
        // Preparing is set before prepareAsync, so onPrepared, which only starts a player in that
        // state, sees it.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced since the prepare was requested, or a state changed meanwhile, is not
        // started.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; at the end of a list that
     * doesn't repeat the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(AdvanceType.TRACK_END)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("what " + what + ", extra " + extra);
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    // Stopped goes out before ERROR: the screen blanks its title on Stopped, then shows the message.
    private void fail(String detail) {
        String title = getCurrentTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("com.melviro.offline.edsheeran.broadcast.ERROR");
        intent.putExtra("com.melviro.offline.edsheeran.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title, detail));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Pause acts only while playing; a preparing track can't be paused and starts once
        // prepared.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state and keeps the notification in step: foreground while playing or
     * preparing, a plain notification while paused, none when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist sees the same
            // value.
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.melviro.offline.edsheeran.broadcast.STATE_CHANGED");
        intent.putExtra("com.melviro.offline.edsheeran.extra.STATE", newState.name());
        intent.putExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
        switch (newState) {
            case Preparing:
            case Playing:
                startForeground(R.id.audio_player_notification, buildNotification());
                break;
            case Paused:
                // false keeps the notification when leaving the foreground; it is then reposted
                // with the pause icon and, no longer ongoing, can be swiped away.
                stopForeground(false);
                notificationManager.notify(R.id.audio_player_notification, buildNotification());
                break;
            default:
                // true removes the notification together with the foreground state.
                stopForeground(true);
                break;
        }
    }

    private Notification buildNotification() {
        // Tapping the notification opens the screen; onCreate reads "fromNotification".
        Intent open = new Intent(this, Audio528668.class);
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT with the fixed request code 0 reuses one PendingIntent and refreshes its
        // extras; IMMUTABLE is added where the flag exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setContentTitle(getCurrentTitle())
                .setContentText(state.name())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
    }

    private void broadcastTrack() {
        // TRACK_CHANGED carries no extras; the title follows in its own broadcast.
        broadcastManager.sendBroadcast(newBroadcast("com.melviro.offline.edsheeran.broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("com.melviro.offline.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.melviro.offline.edsheeran.extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

    /**
     * Sends the manager the download's load request and plays the track once the manager reports
     * that playlist loaded.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        awaitedPlaylistId = playlistId;
        awaitedTrack = index;
        awaitedTitle = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TITLE");
        // Cleared so a playlist delivered for an earlier request isn't taken for this one.
        loadedPlaylist = null;
        String prefix = intent.getStringExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_LOAD_INTENT");
        // Without a manager prefix or a load intent nothing is requested, though the awaited id
        // and title stay set.
        if (prefix == null || loadIntent == null) {
            return;
        }
        // Any earlier wait is dropped, so only the latest request can start a track.
        unregisterPlaylistReceiver();
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.PLAYLIST_ID");
                Playlist loaded = loadedPlaylist;
                // The broadcast must name the awaited id and arrive after onPlaylistLoaded stored
                // the playlist; any other load broadcast is ignored and the receiver stays
                // registered.
                if (id == null || !id.equals(awaitedPlaylistId) || loaded == null) {
                    return;
                }
                unregisterPlaylistReceiver();
                awaitedPlaylistId = null;
                loadedPlaylist = null;
                setPlaylist(loaded);
                // queueIndex restarts at 0, as when a screen hands over a playlist, before play
                // starts the awaited track.
                queueIndex = 0;
                play(awaitedTrack);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory("android.intent.category.DEFAULT");
        // The receiver is registered before the load is sent, so a load that finishes at once is
        // not missed.
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistReceiver();
            // A cancelled load intent is reported through fail as a playback error.
            fail(e.toString());
        }
    }

    private void unregisterPlaylistReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Called by the playlist manager on its worker thread before it broadcasts PLAYLIST_LOADED: the
     * playlist a pending download-and-play waits for is kept for that broadcast.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // Only a playlist with the awaited id is kept; the main-thread receiver clears it once it
        // is used.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
            service.loadedPlaylist = loaded;
        }
    }

    /**
     * Called by the playlist manager with the playlist it has just expanded: when the service
     * plays that playlist, the screen hands over the expanded one, and the next command announces
     * the track again.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null && expanded.matches(service.playlist)) {
            service.ready = false;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    // A track is loaded into the player: preparing, playing or paused.
    public boolean hasTrack() {
        return player != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * While a download waits for its playlist, the download's title. The title falls back to the
     * uri for an untitled item.
     */
    public String getCurrentTitle() {
        // While a download waits, its title replaces the item's, so the notification and
        // broadcasts name the coming track.
        if (awaitedPlaylistId != null && awaitedTitle != null) {
            return awaitedTitle;
        }
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // -1 while no track is prepared: a preparing player knows neither position nor duration.
    public int getPosition() {
        return hasTrack() && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() && state != PlaybackState.Preparing ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while nothing plays or is paused: the service is stopped or preparing a track, so a
     * screen's auto-play interrupts nothing the user hears.
     */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    // True when the current track comes over the network rather than from assets or the cache.
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public void seekTo(int ms) {
        // Seeking only happens on a prepared player, and each seek is broadcast with the requested
        // position.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.melviro.offline.edsheeran.broadcast.POSITION_CHANGED");
            intent.putExtra("com.melviro.offline.edsheeran.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(RepeatMode mode) {
        // Kept here too, and reported by getRepeatMode while no playlist is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.melviro.offline.edsheeran.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.melviro.offline.edsheeran.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.melviro.offline.edsheeran.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.melviro.offline.edsheeran.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.melviro.offline.edsheeran.audio.action.NEXT";
    }
}
