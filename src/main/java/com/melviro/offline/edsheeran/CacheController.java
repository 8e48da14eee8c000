/*
 * Declares the lookup of a track's cache entry by url, and a listener told of each entry's status
 * change.
 */
package com.melviro.offline.edsheeran;

/**
 * What a holder of the audio cache answers about one remote track.
 */
public interface CacheController {

    CacheItem getCacheItem(String url);

    /**
     * Told of every change to an entry of a cache map, with the entry's status after it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
