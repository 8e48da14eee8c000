/*
 * Marks one uri as downloaded in a named cache file, on the IntentService's worker thread. Each
 * start goes foreground first. The map is taken from AudioCacheService when one is registered,
 * otherwise read from disk, then updated and saved through AudioCacheSaver.writeMap. The outcome
 * goes back as a local broadcast, SAVED, CANCELLED or ERROR, carrying the request's extras.
 */
package com.melviro.offline.edsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one and saves
 * that file. It is started with startForegroundService, so every start goes foreground first.
 */
public class AudioCacheUpdater extends IntentService {

    // Set when the service is stopped while a file is being updated
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a request with no intent, is ignored and gets no reply.
        if (intent == null || !"com.melviro.offline.edsheeran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melviro.offline.edsheeran.extra.KEY");
        String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.PATH");
        String action;
        // All three extras must be non-empty; any missing one gives ERROR without touching the
        // file.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = "com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.ERROR";
        } else {
            try {
                // A map in memory is updated in place, so a later save of it keeps the record;
                // otherwise the file is read, or started afresh when there is none.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A file that exists but is unreadable, or fails the version check in read,
                    // throws an IOException that ends in ERROR.
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        map = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Cancellation is checked once, after the load and before any change, so a
                // cancelled request neither updates nor saves.
                if (cancelled) {
                    action = "com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // setPath comes first, so an earlier, different file for the key is deleted
                    // before the entry is marked whole and downloaded; each setter notifies the
                    // map's status listener, if it has one.
                    map.setPath(key, path);
                    map.setCacheFlag(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    // When the map came from AudioCacheService, the in-memory entry stays changed
                    // even if this write fails.
                    AudioCacheSaver.writeMap(this, filename, map);
                    action = "com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                action = "com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        // The request's extras go back with the reply: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
