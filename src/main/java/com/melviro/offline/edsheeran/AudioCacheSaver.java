/*
 * Saves one registered cache map on the IntentService's worker thread. Each start goes foreground
 * with the shared saving notification. The map is looked up in AudioCacheService by file name and
 * written atomically by writeMap. One local broadcast reports SAVED, CANCELLED or ERROR with the
 * file name, and AudioCacheUpdater reuses writeMap.
 */
package com.melviro.offline.edsheeran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files. It is started with
 * startForegroundService, so every start goes foreground first.
 */
public class AudioCacheSaver extends IntentService {

    // Set when the service is stopped while a file is being written
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, which queues the intent, so every start request goes foreground at
        // once as startForegroundService requires, not only once the worker reaches it.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification the saver and the updater show while they write a cache file.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        // A name with no registered map is reported as an error, and nothing is written.
        if (map == null) {
            action = "com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.ERROR";
        } else if (cancelled) {
            action = "com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // write holds the map's lock for the whole write, so changes from other threads
                // wait and the file gets one consistent set of entries.
                writeMap(this, filename, map);
                action = "com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes beside the file and then renames, so a failed write leaves the last saved map whole.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        // The stream is closed, which flushes its buffer, before the rename; a failure in write
        // throws here and leaves the old file untouched.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        }
        if (!temp.renameTo(file)) {
            // The temp file is removed, so a failed rename leaves no partial file behind.
            temp.delete();
            throw new IOException("cannot replace " + file);
        }
    }
}
