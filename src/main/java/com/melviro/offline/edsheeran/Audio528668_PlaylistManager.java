/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The current playlist lives
 * in a static field reached through static accessors. Each step writes its status name to a
 * private SharedPreferences file, so static queries such as isBusy work from other components
 * without a service instance. LOAD reads a stored playlist and checks its age; EXPAND needs a
 * current playlist already set by LOAD or setCurrentPlaylist, adds tracks from four string-array
 * resources and may then save; SAVE writes the current playlist. CANCEL is acted on in
 * onStartCommand on the main thread.
 */
package com.melviro.offline.edsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528668_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the last value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store of the load or save in progress, kept in a field so that onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once CANCEL sets this, it stays true for this service instance, so a LOAD handled afterwards
     * ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
    
    public Audio528668_PlaylistManager() {
        super("Audio528668_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.LOAD", null, context, Audio528668_PlaylistManager.class);
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 tells loadPlaylist to accept a saved playlist of any age; without
        // this extra, onHandleIntent would default to one day.
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the saved file loads and is fresh enough; that path also hands
     * it to AudioService. Every other path returns null with the reason left in status, except
     * cancellation, which leaves status at LOADING for the caller's own check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.playlistStore == null) {
            return playlist;
        }
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if (this.playlistStore.isCancelled()) {
                return playlist;
            }
            if (this.playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A non-positive maximum age accepts a saved playlist of any age
            final long age = currentTimeMillis - this.playlistStore.timestamp;
            if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                playlist = new Playlist(this.playlistStore, this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    
    /**
     * Reads the persisted status, so it works from any component; it returns UNKNOWN when none was
     * ever written, and valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.melviro.offline.edsheeran.Audio528668.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    public static String getActionPrefix() {
        return "com.melviro.offline.edsheeran.Audio528668.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio528668_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Updates the in-memory field and the preference together; commit writes synchronously, so
     * readStatus sees the new value before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melviro.offline.edsheeran.Audio528668.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Receivers get the current status as the reason, with the filename and playlist id added only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * A null or empty name, or no playlist, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a store and written to private app storage, ending with SAVED and a
     * PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            final Playlist.PlaylistStore playlistStore = this.playlistStore;
            playlistStore.state = Playlist.PlaylistStore.StoreState.RUNNING;
            DataOutputStream dataOutputStream = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                final BufferedOutputStream os = new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE));
                dataOutputStream = new DataOutputStream(os);
                playlistStore.write(dataOutputStream);
                playlistStore.state = Playlist.PlaylistStore.StoreState.COMPLETED;
            }
            catch (IOException ex) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                throw ex;
            }
            finally {
                if (dataOutputStream != null) {
                    // Closing sits in its own finally so the stream closes even when flushing
                    // throws.
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException saveError) {
            // Any IOException from opening, writing, flushing or closing reaches here and then
            // falls through to ERROR_SAVING.
            saveError.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio528668_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * LOADING does not count as busy here; only a save or an expansion does.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless a save is under way. The pending
        // or running expander is cancelled as well.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING || this.playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit; createLoadIntent always
                // supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any source takes precedence over a successful load, and the
                // loaded playlist is then not made current.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio528668_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier LOAD or by
                // setCurrentPlaylist; without one it fails at once.
                final Playlist currentPlaylist = Audio528668_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME");
                final boolean saveRequested = intent.getBooleanExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Only an empty name is caught here. A null filename with a save request still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean filenameEmpty = "".equals(filename);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        expandedPlaylist = null;
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            // The playback place and modes are copied so that the expanded
                            // playlist resumes where the current one stood.
                            playlistExpander.currentTrack = currentPlaylist.currentTrack;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                            playlistExpander.trackPosition = currentPlaylist.trackPosition;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist becomes current only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                Audio528668_PlaylistManager.currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                // Saving happens only after the EXPANDED broadcast, so receivers learn of the
                // expansion even if the save later fails.
                if (!filenameEmpty && saveRequested) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else if ("com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist then either sets SAVING again or replaces it with ERROR_SAVING when
                // the playlist or name is missing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio528668_PlaylistManager.currentPlaylist, intent.getStringExtra("com.melviro.offline.edsheeran.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can flag work already
        // running on the worker thread.
        if (intent != null && "com.melviro.offline.edsheeran.Audio528668.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf with no start id stops the service whatever intents remain queued;
            // onDestroy then cancels any active store or expander.
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
