/*
 * Holds the entries of one cache file as a map from uri to CacheItem; the setters create an entry
 * the first time they touch a uri. Each change that reaches the status listener is reported to it.
 * Entries persist through write and read in a versioned binary form, which the loader, saver and
 * updater use. Paths may be relative to the cache folder or absolute, and setPath deletes a
 * replaced file outside the lock before notifying.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, from a remote uri to its CacheItem. Methods are synchronized:
 * the service changes the map on the main thread while CacheSyncTask, the saver and the updater
 * use it on their own threads.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    // First int of a stored map, so another file under the same name is refused
    private static final int FILE_VERSION = 0x41430001;

    /**
     * Told when setPath replaces an entry's file and the old file is deleted: file is the entry's
     * key, path the deleted file.
     */
    public interface DeleteCallback {
        void onDeleted(String file, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new HashMap<>();
    public volatile CacheController.StatusListener statusChangeListener;
    public volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * True when the map has an entry for the uri, whatever its state.
     */
    public synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the entry's file is flagged as holding the whole track.
     */
    public synchronized boolean isFileCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    /**
     * Takes an entry's key or a stored path. A relative path lies in the cache folder; a key
     * without a path, or an unknown uri, gives "".
     */
    public synchronized String getCachePath(String keyOrPath) {
        if (keyOrPath == null) {
            return "";
        }
        CacheItem item = items.get(keyOrPath);
        // For a known key its stored path is used, even if empty; an unknown string containing
        // "://" is taken as a uri and gives nothing; any other string is taken as a path itself.
        String path = item != null ? item.path : keyOrPath.contains("://") ? null : keyOrPath;
        // Example: "a.mp3" becomes the cache folder plus "/a.mp3", while "/data/x.mp3" is absolute
        // and returned unchanged.
        return path == null || path.length() == 0 ? "" : getCachePathOf(path);
    }

    /**
     * The app's external files when storage is mounted, else its internal files.
     */
    public String getCacheDir() {
        Context context = AudioApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * A name for the uri's file in the cache folder: a hash of the uri, so two uris ending in the
     * same name differ, then the uri's last segment, which keeps the extension players look at.
     */
    public String createFileName(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // song.mp3" gives "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the hash as eight hex digits, a negative hash in its two's-complement form;
        // a uri with no last segment gives the hash alone.
        return String.format("%08x", url.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    /**
     * A different file already held for the entry is deleted, since nothing would find it again.
     */
    public void setPath(String url, String path) {
        String old;
        // Only the swap happens under the lock; the file deletion and the callbacks run outside
        // it, so slow disk work doesn't block other threads' reads.
        synchronized (this) {
            CacheItem item = item(url);
            old = item.path;
            item.path = path;
        }
        if (old != null && old.length() > 0 && !old.equals(path)) {
            File oldFile = new File(getCachePathOf(old));
            // Both paths are resolved against the cache folder before comparing, so a relative and
            // an absolute spelling of the new file count as equal and the new file is never
            // deleted.
            if (!oldFile.equals(new File(getCachePathOf(path))) && oldFile.exists()) {
                boolean success = oldFile.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(url, oldFile.getAbsolutePath(), success);
                }
            }
        }
        // Notifies even when the path was unchanged.
        changed(url);
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(url);
            if (item.status == status) {
                // An unchanged status returns inside the lock without notifying, so repeated sets
                // cause no extra callbacks.
                return;
            }
            item.status = status;
        }
        changed(url);
    }

    public void setCacheFlag(String url, boolean flag) {
        synchronized (this) {
            CacheItem item = item(url);
            if (item.pinned == flag) {
                return;
            }
            item.pinned = flag;
        }
        changed(url);
    }

    /**
     * Progress changes are not passed to the status listener.
     */
    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * The live entry, or an empty item for an unknown uri.
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // An unknown uri doesn't create an entry here, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in the entries of the map used until now: its entry wins, unless only this map's entry
     * holds a cached file.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken, so the two locks are never held together and two merges in opposite
            // directions cannot deadlock.
            theirs = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map has a pinned entry and theirs is not pinned, this one
                // stays; in every other case theirs replaces it.
                if (mine == null || !mine.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF rejects null, so a missing path is stored as ""; read brings it back as "",
            // which getCachePath treats as no file.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.pinned);
            // The status is stored by enum name, so renaming a constant makes existing files fail
            // in read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. A map with no listener and no delete callback: the service attaches
     * its own when it takes the map.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so callers see one failure type
                // for a bad file.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private String getCachePathOf(String path) {
        return new File(path).isAbsolute() ? path : new File(getCacheDir(), path).getAbsolutePath();
    }

    private void changed(String url) {
        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is never called through null.
        CacheController.StatusListener listener = statusChangeListener;
        if (listener != null) {
            // getStatus takes the lock again, so the status sent is whatever it is at this moment,
            // which may already include a later change from another thread.
            listener.onStatusChanged(url, getStatus(url));
        }
    }
}
