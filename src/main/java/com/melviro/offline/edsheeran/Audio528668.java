/*
 * Drives a single audio playlist screen: it builds or loads the playlist, shows its tracks in a
 * RecyclerView, and controls playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. onStart binds both services and registers local broadcast receivers,
 * and onStop undoes each of those steps, so code that uses a service must allow audioService or
 * cacheService to be null. Loading and expanding the playlist run in Audio528668_PlaylistManager,
 * which answers by broadcast; the receiver then installs the result as the playlist field and
 * syncs it to the service. Player broadcasts update the seek bar, time labels, title and play or
 * pause buttons, but only while the service holds a playlist matching this one. Shuffle and repeat
 * choices are kept in shared preferences and applied again whenever a playlist arrives.
 */
package com.melviro.offline.edsheeran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melviro.offline.edsheeran.AudioService.PlaybackState;
import com.melviro.offline.edsheeran.CacheItem.CacheStatus;
import com.melviro.offline.edsheeran.Playlist.AdvanceType;
import com.melviro.offline.edsheeran.Playlist.PlaylistBuilder;
import com.melviro.offline.edsheeran.Playlist.RepeatMode;
import com.melviro.offline.edsheeran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio528668 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentHelper reachabilityHelper = new AndromoActivity.ParentHelper();
    /**
     * Background of the music controls, taken from onToolbarSwatchReady; it is only replaced when
     * that callback delivers a value other than -1.
     */
    private int swatchColor;
    /**
     * Copy of the last text given to setTrackTitle. Several handlers compare it with the no_track
     * string to decide whether the title may be overwritten, and it is saved and restored with the
     * instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * Set by playerConnection once bound. onServiceDisconnected only clears serviceBound and
     * onDestroy nulls this field, so a non-null value does not by itself show that the binding is
     * live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; its onServiceDisconnected leaves this field as it is and
     * clears only cacheBound and cacheController.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache connection, since an AsyncTask runs only once; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog. showTrackInfo writes these on the UI thread and
     * onPrepareDialog reads them. All of them go through the saved instance state, so a recreated
     * screen can show the dialog again with the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and cleared when the result arrives or the progress dialog is cancelled. It
     * is parcelled into the saved state, so a recreated screen treats the fetch as still in
     * progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo drops it once a result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed; a successful fetch clears it. It is
     * volatile, and the fetch callbacks write it.
     */
    volatile String lastBadStreamUri;
    /**
     * Whether the playlist is built by the playlist manager's expand step rather than straight
     * from the resource arrays; it decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback once both a playlist and the service are available. Each path that
     * acts on it, in the player connection and in refreshTrackList, clears it, so it fires at most
     * once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, found in onCreateOptionsMenu. It is null before the menu exists or when
     * the screen has no refresh action; spinner requests made then are recorded in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is wanted before refreshItem exists; onCreateOptionsMenu starts
     * the spinner once the item is found, and stopRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
     * it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up, cleared by its OK button or by cancel. In onCreate a
     * restored true value makes the playlist load ask for a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be swapped for the instance the service already
     * holds, and then edits to it reach the playing copy directly.
     */
    private Playlist playlist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it isn't listed; passed
     * to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex;
    /**
     * A ringtone request waiting on a permission step: pendingRequest holds the context-menu group
     * (1 ringtone, 2 notification, 3 alarm) and pendingItem the track index. Both are -1 when
     * nothing is pending, and every dialog, result and direct set path resets them.
     */
    private int pendingRequest;
    private int pendingItem;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already created instead
     * of making another one.
     */
    private Toast toast;
    /**
     * Tints taken from the toolbar, both starting at the same ARGB value until applyThemeColors
     * replaces them. normalColor tints the transport buttons and the time and title text.
     * activeColor tints the shuffle and repeat indicators, and the icon methods switch between the
     * two to show the mode.
     */
    private int normalColor;
    private int activeColor;
    /**
     * bindingPending is set when bindService is called for the player and is reset in onStop
     * together with serviceBound, so onStart does not bind a second time while a connection is
     * still on its way.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    /**
     * Feature switches, all true from the constructor; they decide which context-menu entries
     * appear and whether choosing them does anything.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOnActionBar;
    /**
     * Visibility phase of the blinking current-time label; the blinker flips it on every tick.
     */
    private boolean blinkState;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, by the player connection or by refreshTrackList, whichever first has both a playlist
     * and the service.
     */
    private int autoPlayIndex;
    /**
     * On connect it stores the service, redraws the player and reconciles the two playlists. A
     * service with no playlist gets this one; a service holding a matching playlist lends its
     * instance to this screen; a service busy with another playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may come back null, which is why every step below checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A session paused before this screen started shows a blinking time at once.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null || temp.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        audioService.setReady(false);
                    } else if (playlist.matches(temp)) {
                        playlist = temp;
                        audioService.queueIndex = 0;
                        audioService.setReady(false);
                        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                    // Auto-play runs here only when a playlist already exists; otherwise
                    // refreshTrackList does it once the playlist arrives. An explicit index wins
                    // over pendingAutoPlay, and both are cleared so a later reconnect doesn't
                    // start playback again.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // The indicators follow the saved preferences, not the service's modes.
            showShuffleIcon(getSavedShuffleMode());
            showRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect it points the cache service at the shared cache file, starts a merge of this
     * screen's own cache file into it when that file exists, and launches a CacheSyncTask to
     * reconcile the track states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name. A service with no map yet loads this file. If the
            // service has another named file open, that file's map is stored and saved before the
            // switch; a service with a map but no file name switches with the other flag value.
            String newFile = "audio_cache.dat";
            if (newFile.length() > 0) {
                if (cacheService.cacheMap == null) {
                    cacheService.selectCacheFile(newFile, false);
                } else if (!newFile.equals(cacheService.currentFile)) {
                    if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                        AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
                        cacheService.saveFile(cacheService.currentFile);
                        cacheService.selectCacheFile(newFile, false);
                    } else {
                        cacheService.selectCacheFile(newFile, true);
                    }
                }
            }
            // This screen's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
            // when isNotFound reports false for it and it isn't already the open file.
            String toMerge = "Audio528668_cache.dat";
            if (toMerge.length() > 0) {
                if (!AudioCacheService.isNotFound(cacheService, toMerge) && !toMerge.equals(cacheService.currentFile)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", toMerge);
                    intent.putExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // The task needs activity set before execute, because doInBackground reads everything
            // through that reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio528668.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, and posts itself again a second
     * later while the service is playing, so the loop ends on pause or stop; updatePlayerUi
     * restarts it. A position of -1 shows 0:00 and is passed to the bar unchanged, and SeekBar
     * clamps it to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormat.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Defaults that later steps rely on: -1 means none in activityIndex, pendingRequest,
     * pendingItem, lastRotation and autoPlayIndex, streaming is the player type, and every
     * context-menu feature is enabled.
     */
    public Audio528668() {
        activityIndex = -1;
        pendingRequest = -1;
        pendingItem = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        normalColor = 0xdfffffff;
        activeColor = 0xdfffffff;
        serviceBound = false;
        bindingPending = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareOnActionBar = true;
        blinkState = false;
        lastRotation = -1;
        autoPlayIndex = -1;
    }

    /**
     * Receives the player broadcasts registered in onStart and keeps the controls in step with the
     * service's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds a different playlist, so another
            // screen's playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melviro.offline.edsheeran.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.melviro.offline.edsheeran.extra.STATE");
                intent.getIntExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
                // A missing or unrecognised state name makes valueOf throw.
                switch (PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new track's title at once, zeroes the progress and shows
                    // the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        setPlayingControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayingControls(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text,
                        // which then stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayingControls(true);
                        stopBlinking();
                        break;
                    // A pause leaves the progress where it is and blinks the time until the next
                    // state change stops it.
                    case Paused:
                        setPlayingControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so each one shows the new playback
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melviro.offline.edsheeran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position from a seek done by the service; a missing extra reads as 0.
                    int seekTo = intent.getIntExtra("com.melviro.offline.edsheeran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.format(seekTo));
                }
                return;
            }
            if ("com.melviro.offline.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melviro.offline.edsheeran.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. While the service is
                // stopped, a real text is blanked instead unless the title already reads no-track;
                // so a stopped player titled Song that receives Song B shows an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this body, and it shows the message as the title. A null message
            // leaves the title as it was, and TRACK_CHANGED, though registered, has no effect
            // here.
            if (!"com.melviro.offline.edsheeran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melviro.offline.edsheeran.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.melviro.offline.edsheeran.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot, given the saved shuffle and repeat modes, synced to the service and
     * shown; a missing saved playlist triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playing is worked out against the old playlist, before the field is replaced. It is
            // true when the service has no playlist or holds a matching one, and then the new list
            // also goes to the service.
            boolean playing;
            if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playing = true;
                    } else {
                        playing = audioService.getPlaylist().matches(playlist);
                    }
                } else {
                    playing = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The result comes through the manager's static current playlist, not through the
                // intent; a null there changes nothing.
                Playlist temp = Audio528668_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The saved modes override whatever the loaded file carried, so the indicators
                    // and playback agree with the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    showShuffleIcon(getSavedShuffleMode());
                    showRepeatIcon(getSavedRepeatMode());
                    // A loaded playlist is saved straight back; the expanded branch below skips
                    // this because the expand request already asks the manager to save.
                    savePlaylist();
                    if (playing) {
                        // syncServicePlaylist returns early when the service's playlist doesn't
                        // match the new one. This pushes the new list anyway when the service was
                        // empty or held the old version of it.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no saved playlist, the screen builds one from its resource arrays through
                // the expand step.
                if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    requestPlaylistExpand();
                } else {
                    if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if (audioService != null) {
                            if (audioService.getPlaylist() == null) {
                                playing = true;
                            } else {
                                playing = audioService.getPlaylist().matches(playlist);
                            }
                        } else {
                            playing = false;
                        }
                        RepeatMode repeatMode = getSavedRepeatMode();
                        ShuffleMode shuffleMode = getSavedShuffleMode();
                        Playlist temp = Audio528668_PlaylistManager.getCurrentPlaylist();
                        if (temp != null) {
                            playlist = temp;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshTrackList();
                            showShuffleIcon(getSavedShuffleMode());
                            showRepeatIcon(getSavedRepeatMode());
                            if (playing) {
                                audioService.setPlaylist(playlist);
                                audioService.queueIndex = 0;
                            }
                        }
                        // The spinner stops whether or not a playlist came back.
                        stopRefreshProgress();
                    } else {
                        if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusStr = intent.getStringExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.STATUS");
                                if (statusStr != null) {
                                    // An unknown status name makes valueOf throw. Only an expand
                                    // error changes the screen, by stopping the refresh spinner;
                                    // save and load errors are ignored.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            stopRefreshProgress();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melviro.offline.edsheeran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.melviro.offline.edsheeran.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen to reconcile; doInBackground reads its playlist and services through this
         * reference.
         */
        Audio528668 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and walks every track of the playlist, stopping early if
         * cancelled. It returns whether any cache entry was changed, and onPostExecute uses that
         * to decide whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = activity.playlist;
            boolean anyChanged = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since only the existence of cached files is
                // checked here.
                boolean storageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                // Caching only decides whether queued downloads are started; stale entries are
                // cleaned up either way.
                boolean cachingEnabled = PrefsHelper.isCacheEnabled();
                if (activity.audioService != null) {
                    boolean mine = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When another playlist is playing, a default item stands in for the current
                    // track, and with mine false every PLAYING or STREAMING status below is reset
                    // anyway.
                    if (mine) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.defaultItem();
                    }
                    int size = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack;
                            if (current != null && item.uri != null && current.uri != null) {
                                // Tracks are matched by normalised uri, ignoring case, so two
                                // spellings of one address that differ only in case count as the
                                // current track.
                                isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A pinned entry loses its flag when its file is gone or storage
                                // is unavailable. An unpinned DOWNLOADED entry gets the flag when
                                // its file exists and drops to NONE otherwise. That branch marks a
                                // change in both cases, so any downloaded track leads to a redraw.
                                if (ci.pinned) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(ci.path))) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (ci.status == CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(ci.path)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheStatus status = ci.status;
                                // A QUEUED track starts downloading now if caching is on and the
                                // track is cacheable and not live. A PLAYING or STREAMING status
                                // on a track the service isn't playing from this playlist becomes
                                // STOPPED.
                                if (cachingEnabled && status == CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
                                        && (!mine || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheStatus.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The track the service is playing from this playlist takes STREAMING
                            // or PLAYING from the player, or PAUSED; a stopped current track keeps
                            // its status.
                            if (mine && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheStatus.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file-based states are reconciled: pinned entries
                    // whose file vanished are unpinned, and downloaded ones get the flag or drop
                    // to NONE. Entries that need no change skip the change mark through continue.
                    int size = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.pinned) {
                                    if (storageAvailable && activity.isCacheFilePresent(ci.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheFlag(uri, false);
                                } else {
                                    if (ci.status != CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(ci.path)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for the raw AsyncTask; onPostExecute unboxes it.
            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task goes to onCancelled instead, which does
            // nothing, so only a completed run that changed something redraws the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track. The title gets details in parentheses from whichever of
     * artist, album and year are set, comma separated; for example title Intro, artist Band and
     * album Live give Intro (Band, Live). Remote tracks add a space and their uri. With no title
     * the uri alone is used, and a null item gives an empty middle. The result is always wrapped
     * in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details = details + album;
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details = details + year;
                            }
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    itemText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemText = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Sets a ringtone, notification or alarm sound from a menu group, first making sure external
     * storage can be written. The group and track index are parked in pendingRequest and
     * pendingItem, and the group doubles as the permission request code so
     * onRequestPermissionsResult can finish the job. When permission is already granted the sound
     * is set at once and the pending state cleared.
     */
    private void requestRingtoneSet(int type, int index) {
        pendingRequest = type;
        pendingItem = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user turned the request down before, a confirm dialog explains it first,
            // and OK then asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio528668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // showConfirmDialog wires this listener to both buttons, so Cancel
                                // and any other button drop the request.
                                pendingRequest = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio528668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Group 3 maps to TYPE_ALARM because setRingtone takes RingtoneManager types.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file; maxAge, in
     * milliseconds, goes into the MAX_AGE extra. The answer comes back as a broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.LOAD", null, this, Audio528668_PlaylistManager.class);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", "Audio528668_playlist.json");
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks with the item and its metadata. It clears the fetch task and
     * item straight away, then posts the dialog work to the UI thread: it closes the progress
     * dialog, fills the track info fields and opens the info dialog. Artist, album and year are
     * blanked, so onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusString = "";
                    // Metadata that is the TrackMetadata.empty() instance, as the failure paths
                    // pass, gives only the title and description. Otherwise the description is
                    // added below the title after a blank line, and the online state, listener
                    // counts and bitrate become the status text, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSep + lineSep + metadata.getDescription() : item.title;
                        statusString = statusString + getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusString = statusString + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
                        statusString = statusString + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        statusString = statusString + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        statusString = statusString + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Last stream info error that StreamInfoCallback kept.
     */
    String streamErrorMessage;

    /**
     * Takes stream info results and shows the dialog the same way the task callbacks do.
     */
    void onStreamInfoLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfo(item, metadata);
    }

    // pause and startPlaying press the screen's own pause and play buttons.
    void pause() {
        onClick(findViewById(R.id.pause));
    }

    void startPlaying() {
        onClick(findViewById(R.id.play));
    }

    // The screen's one notification is its reused toast.
    void resetNotification() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Switches the shuffle button between its two looks: SEQUENTIAL and any other mode load the
     * shuffle icon tinted activeColor, while SHUFFLE keeps the current drawable and tints it
     * normalColor. A missing button is ignored.
     */
    private void showShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * a separate object, then updates the icon, stores the mode, and shows message when it isn't
     * empty. Turning shuffle off leaves any shuffle order in place.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean matched = false;
                // Reuse this activity's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied so the two playlists don't share one list. For example a
                    // 10-entry order is copied to a service playlist of 10 items, while a service
                    // playlist of 12 items reshuffles itself.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    matched = true;
                }
                if (!matched) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        showShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads; commit writes
                // before returning.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon tinted activeColor; ONE_TRACK and
     * ALL_TRACKS show their icons tinted normalColor, so the tint marks whether repeat is on.
     */
    private void showRepeatIcon(RepeatMode mode) {
        ImageView imageControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageControl != null) {
            switch (mode) {
                case OFF:
                    imageControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the tint that remains is
                    // normalColor from the next call.
                    imageControl.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then to this screen's playlist, then updates the icon
     * and stores the mode under REPEAT_MODE, the key getSavedRepeatMode reads. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        showRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OK and Cancel share okListener and are told apart by its which argument; back or a touch
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the service holds a playlist matching this one, whatever its state, so paused and
     * stopped count too. False while either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.matches(audioService.getPlaylist());
            }
        }
        return playing;
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist,
     * so exactly one of the two buttons is visible. The buttons are found on first use, and a
     * missing one is skipped.
     */
    private void setPlayingControls(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache entry's file counts as present only if the cache service is bound, the path is
     * non-empty, and the file at getCachePath(path) exists on disk.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose info fetch failed. A null uri is
     * never new, and with no failure recorded every non-null uri is.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Null or empty messages show nothing. One toast is created on first use and reused, which is
     * the toast resetNotification cancels.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Keeps the activity's playlist position on the track the service is playing
    private void syncServicePlaylist(Playlist selected) {
        // First decides whether this screen's playlist equals the service's, comparing references
        // and then every field. If they differ and don't match, it returns without touching the
        // service. Otherwise it moves selected's index to the track the service is playing, copies
        // the service's state into it and hands selected to the service; a service with no
        // playlist skips straight to the handover.
        if (audioService != null && selected != null) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                Playlist.beginSync();
                Playlist mine = playlist;
                boolean same = true;
                if (mine != temp) {
                    // instanceof fails only when the playlist field is null, which counts as a
                    // difference.
                    if (mine instanceof Playlist) {
                        if (!ObjectUtils.equal(temp.storageKey, mine.storageKey) || !ObjectUtils.equal(temp.id, mine.id)
                                || !ObjectUtils.equal(temp.ownerClass, mine.ownerClass) || !ObjectUtils.equal(temp.folder, mine.folder)
                                || !ObjectUtils.equal(temp.shuffleMode, mine.shuffleMode) || !ObjectUtils.equal(temp.loadMode, mine.loadMode)
                                || !ObjectUtils.equal(temp.repeatMode, mine.repeatMode) || !ObjectUtils.equal(temp.expanderState, mine.expanderState)
                                || !ObjectUtils.equal(temp.items, mine.items) || !ObjectUtils.equal(temp.shuffleOrder, mine.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!temp.matches(selected)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the track being
                    // played. Otherwise the item is searched for in selected, first by equals and
                    // then by uri ignoring case; for example a service left at index 3 while
                    // playing the item at index 5 of selected gives 5.
                    int index = temp.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(temp.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (selected.items != null) {
                                int size = selected.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(selected.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (selected.items != null && uri != null) {
                                    int size = selected.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(selected.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No match leaves -1, which isValidIndex rejects, so selected keeps its own
                    // index.
                    if (selected.isValidIndex(index)) {
                        selected.setCurrentIndex(index);
                    }
                }
                selected.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so an empty service takes this one.
            audioService.setPlaylist(selected);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Works out the two tints and applies them. A swatch of -1 means none was supplied, and then
     * the toolbar theme's color is used when the theme attribute resolves; otherwise normalColor
     * keeps its earlier value. activeColor is read from the same toolbar theme with normalColor as
     * fallback. The transport buttons and the time and title text get normalColor, the shuffle and
     * repeat indicators activeColor.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarSwatchColor = ThemeUtils.readColor(ThemeUtils.loadThemeStyle(this, toolbarThemeId));
                normalColor = toolbarSwatchColor;
            }
        } else {
            normalColor = toolbarSwatchColor;
        }
        activeColor = normalColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.readColorOr(ThemeUtils.loadThemeStyle(this, toolbarThemeId), normalColor);
        }
        ImageView imageControl = (ImageView) findViewById(R.id.play);
        if (imageControl != null) {
            imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.pause);
        if (imageControl != null) {
            imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textControl = (TextView) findViewById(R.id.track_title);
        if (textControl != null) {
            textControl.setTextColor(normalColor);
        }
        textControl = (TextView) findViewById(R.id.time_current);
        if (textControl != null) {
            textControl.setTextColor(normalColor);
        }
        imageControl = (ImageView) findViewById(R.id.prev);
        if (imageControl != null) {
            imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.next);
        if (imageControl != null) {
            imageControl.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textControl = (TextView) findViewById(R.id.time_total);
        if (textControl != null) {
            textControl.setTextColor(normalColor);
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks, through a confirm dialog, to open the system screen where the user lets this app
     * change system settings. The pending group and index stay set meanwhile; onActivityResult
     * with request code 50 checks the grant and resumes with requestRingtoneSet.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequest = type;
        pendingItem = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melviro.offline.edsheeran"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * type here is a RingtoneManager type, not a menu group. External storage must be
     * writable: only "mounted" passes, and read-only storage is refused.
     */
    private void setRingtone(int index, int type) {
        AudioItem item = null;
        Toast toast;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                // An index outside the playlist leaves item null and reports the selection error.
                if (item != null) {
                    // Live streams can't be saved as sounds, and a device without a phone radio
                    // can't take a ringtone, though notification and alarm sounds still go ahead.
                    if (item.type.isLiveStream()) {
                        toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasCellularPhone()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    }
                    // The work runs in SetRingtoneService, given the item, the playlist's folder
                    // and the type; its broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melviro.offline.edsheeran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melviro.offline.edsheeran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melviro.offline.edsheeran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other type throws.
     */
    private String typeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled, scaled to the track's duration and placed at its
     * position, and the progress loop starts if playing; otherwise the controls are reset to the
     * no-track state. It does nothing when the layout has no seek bar.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is only replaced when none is shown yet or it reads no-track,
                        // so a stream or error text set by a broadcast stays.
                        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        int position = audioService.getPosition();
                        String text;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            text = TimeFormat.format(position);
                        } else {
                            seekBar.setProgress(0);
                            text = "0:00";
                        }
                        setCurrentTime(text);
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            text = TimeFormat.format(duration);
                        } else {
                            text = "0:00";
                        }
                        setTotalTime(text);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // Only user drags seek, and only while this playlist is on the service; the
                    // label follows the drag even when no seek is made.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }
                    });
                    setPlayingControls(audioService.isPlaying());
                    return;
                }
            }
            // Reached when there is no service or it holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * blinker.running keeps a second call from starting another chain of posts.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, and blinker.running then stays as it
     * is. Otherwise it cancels the pending tick and makes the label visible, so stopping never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the comparisons elsewhere
     * still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The intent only names the file; the playlist itself reaches the manager through its static
     * current playlist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.SAVE", null, this, Audio528668_PlaylistManager.class);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", "Audio528668_playlist.json");
        Audio528668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the track at position. The index is set on this screen's playlist, but the item is
     * looked up in the adapter's playlist, and without an item there or without a service nothing
     * is sent. The service gets this playlist and a play intent with the index; it is bound with
     * the same intent if no binding is active, otherwise the controls are redrawn at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                nextItem = adapter.playlist.getItem(position);
            }
        }
        if (nextItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Shows the playlist, creating the adapter on first use, and scrolls to the row stored by
     * saveListIndex. It then carries out a waiting auto-play when the service is bound, with
     * autoPlayIndex winning over pendingAutoPlay. Playback starts when the service is loading, or
     * when it is paused on another playlist; a service paused on this playlist keeps its place,
     * and one that is playing is left alone. Either way the request is used up.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackAdapter(this, this, this, playlist));
            } else {
                TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayIndex < 0) {
                        if (!pendingAutoPlay) {
                            return;
                        }
                        boolean play = false;
                        Playlist temp = audioService.getPlaylist();
                        if (playlist.matches(temp)) {
                            play = true;
                        }
                        if (audioService.isLoading()) {
                            playTrack(0);
                        } else {
                            if (audioService.isPaused()) {
                                if (!play) {
                                    playTrack(0);
                                }
                            }
                        }
                        pendingAutoPlay = false;
                        return;
                    }
                    boolean play = false;
                    Playlist temp = audioService.getPlaylist();
                    if (playlist.matches(temp)) {
                        play = true;
                    }
                    if (audioService.isLoading()) {
                        playTrack(autoPlayIndex);
                    } else {
                        if (audioService.isPaused()) {
                            if (!play) {
                                playTrack(autoPlayIndex);
                            }
                        }
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * A named file shared by every caller that uses this name, unlike getPreferences, which is
     * private to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melviro.offline.edsheeran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored, and a stored name that isn't a RepeatMode makes
     * valueOf throw. The fallback to the playlist or service only applies when no preferences
     * object is returned.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshTrackList, using 0 when no row is fully
     * visible, and also records the playlist's state and current index when a playlist exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A skeleton
     * playlist with the storage key, load mode, saved modes and owner class goes in the manager's
     * static slot for it to fill, and the manager saves the result to the playlist file. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528668_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio528668/playlist_969162_841388_528668";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio528668_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528668_track_files);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528668_track_titles);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528668_track_descriptions);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528668_track_types);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", "Audio528668_playlist.json");
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Always yields audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Without the menu item yet, the request is remembered and applied in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A device with no TelephonyManager is treated as having a phone.
     */
    private boolean hasCellularPhone() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatchColor of -1 means none, and the controls keep their background; applyThemeColors
     * runs either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarSwatchColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(toolbarSwatchColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528668_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Shuffle toggles between SEQUENTIAL and SHUFFLE based
     * on the saved mode, and repeat steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (getSavedRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.prev:
                    // With this playlist on the service, the service steps back; otherwise only
                    // this screen's cursor moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.play:
                    // Play hands this screen's playlist to the service before starting it, taking
                    // over from any other playlist. The current index is sent unchanged, and 0 is
                    // used when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    // Same split as prev, with a manual advance of the local cursor when the
                    // service is elsewhere.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
        } else {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id carries the
     * track index, which onContextItemSelected reads back. Info is offered only when the item
     * exists, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasCellularPhone()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // The cache entries, for a downloadable track, each offered in the state its
                // handler acts on: 14 plays the downloaded file, 15 streams the track.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Without a bound cache service or map the status is null, which counts as
                    // neither queued nor downloading.
                    CacheStatus status = cacheService != null && cacheService.cacheMap != null ? cacheService.cacheMap.getStatus(item.uri) : null;
                    boolean cached = cacheService != null && cacheService.isFileCached(item.uri);
                    // A queued or downloading track offers only cancel, an uncached one offers the
                    // two download entries, and a cached one offers neither.
                    if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!cached) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                    menu.add(cached ? 14 : 15, index, 0, R.string.audio_context_menu_play);
                    // Pause and stop appear only when the service holds this playlist and canPlay
                    // accepts the index. Rewind needs the service plus either that condition or a
                    // cache service whose stored progress can be reset.
                    boolean mine = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                    if (mine) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && (mine || cacheService != null)) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (cached) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
                    }
                }
            }
        }
    }

    /**
     * Handles context-menu choices by group, reading the track index from the item id; an id of -1
     * goes to the superclass. A group that breaks still returns true, so a recognised group is
     * consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Each sound type first makes sure system settings can be written;
                // requestRingtoneSet then deals with storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The share text comes from getNowPlayingText, with the activity title
                            // as fallback.
                            String title = getNowPlayingText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Stored before showDialog(3), because onPrepareDialog reads it to choose
                        // and start the fetch.
                        gettingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // New request codes keep each PendingIntent distinct, so one made for
                        // another track isn't reused or overwritten.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when set, and a PendingIntent that
                        // loads this screen's playlist file.
                        Intent playIntent = new Intent("com.melviro.offline.edsheeran.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melviro.offline.edsheeran.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_MANAGER_PREFIX", Audio528668_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melviro.offline.edsheeran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio528668_PlaylistManager.createLoadIntent(this, "Audio528668_playlist.json");
                        playIntent.putExtra("com.melviro.offline.edsheeran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with the same uri and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.melviro.offline.edsheeran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent ends in an error toast.
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Plain download with no autoplay, either directly or by starting
                            // AudioCacheService.
                            cacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.melviro.offline.edsheeran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String uri = track.uri;
                        // The status is checked again, so a download that finished after the menu
                        // opened isn't cancelled. The cancel names the cache file in use and
                        // carries a timestamp.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheStatus status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.melviro.offline.edsheeran.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.melviro.offline.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            // Both play through playTrack; the group only records which label was shown.
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    // Pause and stop check the menu's condition again, since the service may have
                    // moved on while the menu was open.
                    audioService.queueIndex = 0;
                    audioService.setReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    audioService.queueIndex = 0;
                    audioService.setReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Rewind seeks to 0 when this playlist is on the service and clears the track's
                // stored progress in the cache; with another playlist playing, only the stored
                // progress is cleared.
                if (audioService != null && playlist != null) {
                    boolean playlistModified = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.queueIndex = 0;
                        audioService.setReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        playlistModified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        playlistModified = true;
                    }
                    if (playlistModified) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes through the bound cache service, or by starting AudioCacheService with
                // the DELETE action.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.melviro.offline.edsheeran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Pins share to the action bar or removes it, and keeps refresh only when needRefreshAction is
     * set, starting any spinner requested before the menu existed. The superclass overload
     * receives the inflater and menu to finish.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subMenuItem = shuffleSubMenu.findItem(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeSelectedItem = repeatSubMenu.findItem(selectedId);
                if (repeatModeSelectedItem != null) {
                    repeatModeSelectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track info text, the fetch item, the refresh flags and the title text for onCreate
     * to restore. The dialog's scroll offset is written only while it is showing and its view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved state, and gets the
     * playlist started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528668_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id of its own root.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; trackList is used without a null check from here
        // on.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Class names in the array are relative to the package. Example: "Audio528668" matches
        // this class as com.melviro.offline.edsheeran.Audio528668. The index stays -1 when the class
        // isn't listed.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int foundIndex = -1;
            int count = activityClasses.length;
            int i = 0;

            while (true) {
                if (i >= count) {
                    break;
                }

                String className = activityClasses[i];
                if (thisClass.equals(packagePrefix + className)) {
                    foundIndex = i;
                    break;
                }

                ++i;
            }

            activityIndex = foundIndex;
        }

        // True when the info dialog was open or a fetch was running; the playlist is then
        // requested with a max age of 0 instead of one day.
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isGettingTrackInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager isn't already working on this playlist, an expandable one is loaded
        // through the manager and arrives later by broadcast, while a fixed one is built at once
        // from the four resource arrays with the saved modes.
        if (!Audio528668_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo) {
                    if (!isGettingTrackInfo) {
                        maxAge = DateUtils.DAY_IN_MILLIS;
                    }
                }

                requestPlaylistLoad(maxAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.storageKey = "Audio528668/playlist_969162_841388_528668";
                builder.expanderState = PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio528668_track_files), res.getStringArray(R.array.Audio528668_track_titles), res.getStringArray(R.array.Audio528668_track_descriptions), res.getStringArray(R.array.Audio528668_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, its broadcast brings the playlist. Flags restored from
            // saved state are kept, only a first creation works them out again, and the spinner
            // restarts if an expand is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio528668_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys control music on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdUtils.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown during a
     * fetch. Each is created once until removeDialog, and onPrepareDialog fills it every time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next show
                        // builds a new one; with no task running the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the five text sections, showing each with its heading and line only
     * when its text is non-empty. For dialog 3 it starts the fetch for gettingTrackItem, or closes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after layout; it is only
                                // restored when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadStreamUri had its last info fetch fail
                    // and is not fetched again. The dialog then shows only the title and
                    // description.
                    if (isNewStreamUri(item.uri)) {
                        gettingTrackItem = item;
                        // Stream info: success clears the failure mark and failure records this
                        // uri; both end in showTrackInfo, which closes the progress dialog.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.OnTrackInfoTaskListener() {
                            @Override
                            public void onSuccess(Object result) {
                                lastBadStreamUri = null;
                                TrackMetadata metadata = (TrackMetadata) result;
                                showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
                            }

                            @Override
                            public void onFail(Object error) {
                                lastBadStreamUri = item.uri;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Tracks that aren't live streams: assets are read from an
                    // AssetFileDescriptor, anything else is fetched by uri.
                    gettingTrackItem = item;
                    TrackInfoTask.OnTrackInfoTaskListener trackMetadataListener = new TrackInfoTask.OnTrackInfoTaskListener() {
                        @Override
                        public void onSuccess(Object result) {
                            TrackMetadata metadata = (TrackMetadata) result;
                            showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
                        }

                        @Override
                        public void onFail(Object error) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackMetadataListener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset path: folder music with uri a.mp3 gives music/a.mp3, and a
                            // null or empty folder uses the uri alone.
                            String path = uri;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    path = folder + "/" + uri;
                                }
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackMetadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no item, the progress dialog is removed on a later pass of the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Handles options items. Shuffle choices are applied and leave handled false so the superclass
     * also sees them; repeat choices need a playlist; refresh stores the list position before
     * re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                saveListIndex();
                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text comes from the service's current title plus, for remote tracks, the
                // uri; otherwise from the playlist's current item; with neither, from the activity
                // title.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getCurrentTitle();
                    if (text != null) {
                        if (text.length() > 0) {
                            if (!text.equals(getString(R.string.no_track))) {
                                title = getString(R.string.listening_to, text);
                            }
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra("android.intent.extra.TEXT", title);
                startActivity(send);
                break;
            case R.id.goto_current_track:
                // Once the player has a track from this playlist, the list scrolls to its row.
                if (isPlayingThisPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdUtils.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3, mapped to RingtoneManager types. An empty
        // grantResults means the request was interrupted.
        // Pending state is cleared after any result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequest = -1;
        pendingItem = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. With the grant, the parked request resumes
     * through requestRingtoneSet, which then handles storage permission; without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItem != -1) {
                    requestRingtoneSet(pendingRequest, pendingItem);
                }
            } else {
                pendingRequest = -1;
                pendingItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each at most
     * once per start. The closing updatePlayerUi usually runs before the player connects and shows
     * the no-track state until the connection redraws.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindingPending) {
                bindingPending = true;
                Intent intent = new Intent("com.melviro.offline.edsheeran.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.melviro.offline.edsheeran.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melviro.offline.edsheeran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melviro.offline.edsheeran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melviro.offline.edsheeran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melviro.offline.edsheeran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melviro.offline.edsheeran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melviro.offline.edsheeran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melviro.offline.edsheeran.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, re-expands when the manager's status is EXPANDED and reloads
     * with a one-day max age when it is SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdUtils.reload();
            PlaylistStatus plStatus = Audio528668_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else {
                if (plStatus == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the list position for the next refreshTrackList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio528668_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags reset with the unbind so the next onStart binds again. A bind still
        // connecting, or one whose service disconnected, is unbound too.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and clears the references to the fetch item and the player
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
}
