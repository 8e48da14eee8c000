/*
 * Holds one cached track's state: whether its file is complete, its download or playback status,
 * its file path and saved position.
 */
package com.melviro.offline.edsheeran;

/**
 * One entry of an audio cache map. pinned is the cache flag: the file at path holds the whole
 * track. path is a file name in the cache folder or, as AudioCacheUpdater stores it, a full path.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public String path;
    // Playback position kept for the track (setProgress on the service)
    public int progress;

    /**
     * A fresh entry: not pinned, status NONE, no path, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
