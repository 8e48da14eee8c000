/*
 * Holds a playlist's tracks, modes and position, and the three ways playlists come to exist.
 * PlaylistBuilder assembles one from track arrays, PlaylistExpander does the same on a worker
 * thread with cancellation, and PlaylistStore turns one into JSON and parses it back for the
 * loading constructor. previous and advance walk a play order, either list order or the shuffle
 * permutation, moving currentTrack and resetting the position. Fields are written under the
 * HANDOVER lock wherever playlists are built, loaded or saved, and beginSync takes the same lock
 * before the main thread reads them.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its play order and position. The player advances it, the screen
 * shows it, and the playlist manager builds, expands, stores and loads it.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** MANUAL is a next/previous request; TRACK_END is the player finishing a track. */
    public enum AdvanceType {MANUAL, TRACK_END}

    public enum LoadMode {AUTOMATIC}

    /** Held while playlists are handed between the manager's worker thread and the main thread. */
    private static final Object HANDOVER = new Object();

    public String id;
    public String name;
    public String storageKey;
    public String ownerClass;
    /** Assets folder of the tracks: an asset item's uri is relative to it. */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, followed while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.PENDING;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Index into items, -1 when the playlist is empty. */
    public int currentTrack = -1;
    /** Position in ms within the current track. */
    public int trackPosition;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Makes the playlist the store has just loaded. Missing or unknown values take the defaults,
     * so a file from an older layout still loads.
     */
    Playlist(final PlaylistStore store, final Context context) {
        // store.json is set only when load finished without a cancel or an error.
        final JSONObject json = store.json;
        synchronized (HANDOVER) {
            this.id = text(json, "id");
            this.name = text(json, "name");
            this.storageKey = text(json, "storageKey");
            this.ownerClass = text(json, "ownerClass");
            // A file without a folder key derives it from the storage key, e.g. "music/main" gives
            // "music".
            this.folder = json.has("folder") ? text(json, "folder") : folderOf(this.storageKey);
            // optString gives "" for a missing key, which Enum.valueOf rejects, so named returns
            // the default; a loaded playlist without expanderState counts as COMPLETED.
            this.loadMode = named(LoadMode.class, json.optString("loadMode"), LoadMode.AUTOMATIC);
            this.expanderState = named(PlaylistBuilder.ExpanderState.class, json.optString("expanderState"), PlaylistBuilder.ExpanderState.COMPLETED);
            this.repeatMode = named(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
            this.shuffleMode = named(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
            final JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                final JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    // A non-object entry is skipped, so later items shift down one index; an item
                    // with a missing or unknown type becomes ASSET.
                    final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"), named(AudioItem.TrackType.class, o.optString("type"), AudioItem.TrackType.ASSET));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    this.items.add(item);
                }
            }
            // Kept as stored, with a non-number entry read as 0; playOrder draws a new order if
            // its length no longer equals the item count.
            final JSONArray order = json.optJSONArray("shuffleOrder");
            for (int i = 0; order != null && i < order.length(); i++) {
                this.shuffleOrder.add(order.optInt(i));
            }
            final int track = json.optInt("currentTrack", -1);
            // Checked after the items are read, since isValidIndex needs their count: a stored 7
            // with 3 items gives 0, and any index with no items gives -1.
            this.currentTrack = isValidIndex(track) ? track : (this.items.isEmpty() ? -1 : 0);
            this.trackPosition = json.optInt("trackPosition");
        }
    }

    /**
     * Called before the screen compares its playlist with the player's. Entering the monitor the
     * builders, the store and the loading constructor fill playlists under is the whole point: it
     * makes the manager's worker-thread writes visible to the main thread before comparing.
     */
    public static void beginSync() {
        synchronized (HANDOVER) {
            // Nothing to do inside: acquiring and releasing the lock is the barrier.
        }
    }

    /**
     * A playlist is expandable (loaded from its stored file and expanded through the manager)
     * when the screen's track types list anything but assets: those tracks live off the device,
     * so the list is kept with a maximum age and can be refreshed. Assets alone are built in place.
     */
    public static boolean isExpandable(final Context context) {
        // Example: types {"asset", "remote"} give true, while {"asset"} alone or an empty array
        // give false.
        for (final String type : context.getResources().getStringArray(R.array.Audio528668_track_types)) {
            if (!"asset".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The storage key is "folder/playlist": its part before the last slash names the assets folder
     * of the tracks (e.g. "Audio528668" for src/main/assets/Audio528668). A key without a slash
     * leaves the folder empty, so asset uris open from the assets root.
     */
    static String folderOf(final String storageKey) {
        final int slash = storageKey == null ? -1 : storageKey.lastIndexOf('/');
        // "a/b/c" gives "a/b"; a null key gives "", like a key without a slash.
        return slash < 0 ? "" : storageKey.substring(0, slash);
    }

    /** Same playlist: same id and storage key, whatever its items, position and modes. */
    public boolean matches(final Playlist other) {
        return other != null && equal(this.id, other.id) && equal(this.storageKey, other.storageKey);
    }

    public int size() {
        // A null items list counts as empty.
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(final int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(final int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    public int getCurrentIndex() {
        return this.currentTrack;
    }

    /** An index off the list is ignored. */
    public void setCurrentIndex(final int i) {
        if (isValidIndex(i)) {
            // moveTo also resets the position to 0, even when i is already the current track.
            moveTo(i);
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentTrack);
    }

    public String getUri(final int i) {
        final AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public boolean canPlay(final int i) {
        final String uri = getUri(i);
        return uri != null && uri.length() > 0;
    }

    /**
     * Moves to the track before the current one in play order. At the start it wraps to the last
     * track unless repeat is OFF, in which case it stays and returns false.
     */
    public boolean previous() {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // -1 when the current track is not in the order (e.g. currentTrack -1); that case is
        // treated like being at the start.
        final int at = order.indexOf(this.currentTrack);
        if (at > 0) {
            moveTo(order.get(at - 1));
            return true;
        }
        if (this.repeatMode == RepeatMode.OFF) {
            return false;
        }
        // Wraps to the last track for ONE_TRACK as well as ALL_TRACKS.
        moveTo(order.get(order.size() - 1));
        return true;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK replays the same track.
     * After the last track it wraps to the first unless repeat is OFF, in which case it stays and
     * returns false: playback should stop.
     */
    public boolean advance(final AdvanceType type) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Only a track's natural end repeats it; a MANUAL next under ONE_TRACK moves on like
        // ALL_TRACKS and wraps at the end.
        if (type == AdvanceType.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentTrack)) {
            // Same index, but the position goes back to 0 so the track restarts.
            moveTo(this.currentTrack);
            return true;
        }
        // With currentTrack not in the order, at is -1 and the first track in play order is
        // chosen.
        final int at = order.indexOf(this.currentTrack);
        // Example, 3 tracks in list order with current 2: at is 2 and 3 < 3 fails, so OFF returns
        // false and ALL_TRACKS wraps to 0.
        if (at + 1 < order.size()) {
            moveTo(order.get(at + 1));
            return true;
        }
        if (this.repeatMode == RepeatMode.OFF) {
            return false;
        }
        moveTo(order.get(0));
        return true;
    }

    /** Draws a new shuffle order that starts at the current track, so all others follow it. */
    public void reshuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Integer.valueOf makes this remove(Object), removing the value, not remove(int), the
        // position. Example: current 2 and shuffled [3, 0, 2, 1] becomes [3, 0, 1], then [2, 3, 0,
        // 1].
        if (isValidIndex(this.currentTrack)) {
            order.remove(Integer.valueOf(this.currentTrack));
            order.add(0, this.currentTrack);
        }
        this.shuffleOrder = order;
    }

    /** Shuffle order while shuffling (drawn anew when it no longer fits the items), else list order. */
    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // Covers a null order and one loaded or built for a different item count; reshuffle
            // replaces the field, so the returned list is the stored one.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
                reshuffle();
            }
            return this.shuffleOrder;
        }
        // A fresh identity list on each call, e.g. 0, 1, 2 for three items.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private void moveTo(final int index) {
        this.currentTrack = index;
        this.trackPosition = 0;
    }

    private static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String text(final JSONObject json, final String key) {
        // A missing key or a JSON null reads as null, not as the text optString would give.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <E extends Enum<E>> E named(final Class<E> type, final String name, final E fallback) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown or empty name, and both
            // fall back.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Collects tracks and settings, then builds a playlist from them. */
    static class PlaylistBuilder {
        enum ExpanderState {NOT_EXPANDABLE, PENDING, RUNNING, COMPLETED, CANCELLED}

        String id;
        String name;
        String storageKey;
        String ownerClass;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ExpanderState expanderState = ExpanderState.PENDING;
        /**
         * -1 leaves the choice to build: the first track when there are items, -1 when there are
         * none.
         */
        int currentTrack = -1;
        int trackPosition;
        /**
         * build copies this list, so later setTracks calls do not change a built playlist.
         */
        final List<AudioItem> items = new ArrayList<>();

        /** The playlist belongs to the component that builds it unless ownerClass says otherwise. */
        PlaylistBuilder(final Context context) {
            if (context != null) {
                // With a null context ownerClass stays null, as it does for the expander.
                this.ownerClass = context.getClass().getName();
            }
        }

        /**
         * One item per file; a missing title or description is left empty. Types are the
         * lower-case TrackType names; an unknown one is taken from the uri (http(s) is remote).
         */
        void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.items.clear();
            // isCancelled is tested per item, so a cancel stops adding tracks partway through the
            // list; the base builder never cancels.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                final String type = types != null && i < types.length ? types[i] : null;
                this.items.add(new AudioItem(files[i], titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "", typeOf(type, files[i])));
            }
        }

        boolean isCancelled() {
            return false;
        }

        private static AudioItem.TrackType typeOf(final String type, final String uri) {
            try {
                return AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                final String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
                return lower.startsWith("http://") || lower.startsWith("https://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
            }
        }

        /** The id is the storage key unless set, so every build of one screen's list matches. */
        Playlist build() {
            final Playlist playlist = new Playlist();
            // Filled under HANDOVER so the main thread sees a complete playlist after beginSync.
            synchronized (HANDOVER) {
                playlist.id = this.id != null ? this.id : this.storageKey;
                // With neither id nor storageKey set, both stay null and the folder is "".
                playlist.storageKey = this.storageKey != null ? this.storageKey : playlist.id;
                playlist.folder = folderOf(playlist.storageKey);
                playlist.name = this.name;
                playlist.ownerClass = this.ownerClass;
                playlist.loadMode = this.loadMode;
                playlist.expanderState = this.expanderState;
                playlist.repeatMode = this.repeatMode;
                playlist.shuffleMode = this.shuffleMode;
                playlist.items = new ArrayList<>(this.items);
                // Checked against the copied items: with 4 items a builder index of 4 becomes 0.
                playlist.currentTrack = playlist.isValidIndex(this.currentTrack) ? this.currentTrack : (this.items.isEmpty() ? -1 : 0);
                playlist.trackPosition = this.trackPosition;
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    // A shuffled build starts its order at the chosen current track.
                    playlist.reshuffle();
                }
            }
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist for the manager's worker thread. cancel() may come from the main
     * thread at any time: the tracks stop being added and the result is to be dropped.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        /**
         * The live progress flag, separate from the expanderState copied into the playlist;
         * volatile so the worker sees a cancel from the main thread without locking.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        /** The id is also the storage key, so the expanded playlist keeps the same file and folder. */
        PlaylistExpander(final String id, final String name) {
            super(null);
            this.id = id;
            this.name = name;
            this.storageKey = id;
        }

        synchronized void cancel() {
            // Shares the lock with the PENDING to RUNNING to COMPLETED steps, which only move from
            // those states, so no later step overwrites CANCELLED.
            this.state = ExpanderState.CANCELLED;
        }

        @Override
        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            synchronized (this) {
                // A cancel before this call leaves CANCELLED, and setTracks then adds nothing.
                if (this.state == ExpanderState.PENDING) {
                    this.state = ExpanderState.RUNNING;
                }
            }
            setTracks(files, titles, descriptions, types);
            return this;
        }

        @Override
        Playlist build() {
            // Set before super.build copies it, so every expanded playlist is marked COMPLETED
            // even when the expander was cancelled; the cancel shows only in state.
            this.expanderState = ExpanderState.COMPLETED;
            final Playlist playlist = super.build();
            synchronized (this) {
                // Only a RUNNING expander completes; a CANCELLED one keeps its state, and one
                // built without addTracks stays PENDING.
                if (this.state == ExpanderState.RUNNING) {
                    this.state = ExpanderState.COMPLETED;
                }
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was saved. load and write run on the
     * manager's worker thread; the manager may set state to CANCELLED from the main thread.
     */
    static class PlaylistStore {
        enum StoreState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        /**
         * volatile so the read loop sees a cancel set from the main thread.
         */
        volatile StoreState state = StoreState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistStore() {
        }

        PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file; IOException when it cannot be read or
         * is not a stored playlist. A cancel that arrives meanwhile is kept as the state.
         */
        void load(final Context context, final String filename) throws IOException {
            // Moves PENDING to RUNNING only; a store cancelled before the call stays CANCELLED and
            // returns after opening the file without reading it.
            setState(StoreState.PENDING, StoreState.RUNNING);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked before each read, so a large file stops within one 8
                    // KB buffer.
                    while (!isCancelled() && (n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Leaves json unset, and the state stays CANCELLED.
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric saved value throws JSONException, so the file is
                // rejected.
                this.timestamp = json.getLong("saved");
                // Only a check: a file without an items array fails here as not a stored playlist.
                json.getJSONArray("items");
                // json is set last, only after both checks have passed.
                this.json = json;
                setState(StoreState.RUNNING, StoreState.COMPLETED);
            } catch (JSONException e) {
                setState(StoreState.RUNNING, StoreState.FAILED);
                throw new IOException("not a stored playlist: " + filename, e);
            } catch (IOException e) {
                setState(StoreState.RUNNING, StoreState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        void write(final DataOutputStream out) throws IOException {
            final Playlist p = this.playlist;
            try {
                final JSONObject json = new JSONObject();
                // The save time goes into the file and is also kept in timestamp; load reads it
                // back from "saved".
                this.timestamp = System.currentTimeMillis();
                json.put("saved", this.timestamp);
                // Read under HANDOVER, so fields set by a builder or the loading constructor on
                // another thread are seen whole. A null field is left out of the JSON and reads
                // back as null through text.
                synchronized (HANDOVER) {
                    json.put("id", p.id).put("name", p.name).put("storageKey", p.storageKey)
                            .put("ownerClass", p.ownerClass).put("folder", p.folder)
                            .put("loadMode", p.loadMode).put("expanderState", p.expanderState)
                            .put("repeatMode", p.repeatMode).put("shuffleMode", p.shuffleMode)
                            .put("currentTrack", p.currentTrack).put("trackPosition", p.trackPosition);
                    final JSONArray items = new JSONArray();
                    for (final AudioItem item : p.items) {
                        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("description", item.description).put("type", item.type)
                                .put("artist", item.artist).put("album", item.album).put("year", item.year));
                    }
                    json.put("items", items);
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Written as UTF-8 bytes, the encoding load decodes with.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Compare-and-set under the store's lock: the state moves only from the expected one, so a
         * store already CANCELLED is not moved to COMPLETED or FAILED.
         */
        private synchronized void setState(final StoreState from, final StoreState to) {
            if (this.state == from) {
                this.state = to;
            }
        }
    }
}
