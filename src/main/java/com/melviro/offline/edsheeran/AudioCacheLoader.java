/*
 * Runs on the IntentService's worker thread, one request at a time. It reads a saved cache map
 * from the app's private files and hands it to AudioCacheService. It always answers with one local
 * broadcast whose action names the outcome: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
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
 * Reads a cache file from the app's files and registers its map under the file's name with
 * AudioCacheService.putCacheMap, then tells the service through a broadcast.
 */
public class AudioCacheLoader extends IntentService {

    // Set when the service is stopped while a file is being read
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a read still running on the worker thread sees it and
        // does not register its map.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing or empty name can't be opened, so it fails without touching storage.
        if (filename == null || filename.length() == 0) {
            action = "com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.ERROR";
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                AudioCacheMap map = AudioCacheMap.read(in);
                // The check comes after the whole read, so a cancel during reading still costs the
                // read, but the map is dropped.
                if (cancelled) {
                    action = "com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    action = "com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
        // The filename and merge flag are echoed back, so the receiver can match the reply to its
        // request even on error.
        reply.putExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
