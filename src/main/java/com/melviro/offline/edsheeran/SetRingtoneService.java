/*
 * Handles one request at a time on the IntentService's worker thread. It reads the track, asset
 * folder and sound type from the intent extras, then copies the audio from the app's assets or the
 * download cache into shared storage and registers it with the MediaStore. From Android 10 on, the
 * MediaStore row is created first and the copy is written through it. On earlier versions the file
 * is written at a public path and its row is inserted afterwards. The outcome reaches the app's
 * own receivers through a local broadcast.
 */
package com.melviro.offline.edsheeran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio into the shared folder for its kind of sound (a RingtoneManager type:
 * ringtone, notification or alarm), adds it to the MediaStore as that kind and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.melviro.offline.edsheeran.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.melviro.offline.edsheeran.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra("com.melviro.offline.edsheeran.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action and is replaced only in the catch block, so exactly one of
        // the two actions is always sent.
        String action = "com.melviro.offline.edsheeran.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than ringtone or notification is filed in the alarms folder.
            String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is always audio/mpeg, whatever the track's actual format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Only the flag that matches the requested type is true, so the row shows up in just
            // that one system sound picker.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file in the folder and opens it for us.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
                uri = getContentResolver().insert(table, values);
                // The row already exists at this point, and the audio is streamed into the file
                // the MediaStore opened for it.
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // Creates the public folder if it is missing; the result is not checked, so a
                // failure only shows when the file is opened.
                file.getParentFile().mkdirs();
                // The file is written before its row is inserted, so the row never points at a
                // partial copy.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The MediaStore keeps one row a file, so an earlier copy's row goes first.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
            if (uri == null) {
                throw new IOException("The MediaStore took no " + name);
            }
            // Writes the system default for this type; without permission to write system settings
            // this throws, and the catch turns that into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.melviro.offline.edsheeran.SetRingtoneService.ERROR";
        }
        Intent result = new Intent(action);
        // A local receiver matches only if its filter lists every category of the intent, so
        // listeners must register DEFAULT as well.
        result.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Takes ownership of both streams and closes them through try-with-resources, even when a read
     * or write throws.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        try (InputStream in = input; OutputStream out = output) {
            byte[] buffer = new byte[8192];
            // Copies until read returns -1; a read of 0 bytes writes nothing and the loop goes on.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * An asset is read from the playlist's folder (uri "a.mp3" in folder "audio" is "audio/a.mp3");
     * a remote track only from the file the audio cache downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder, the uri is opened from the root of the assets.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // May be null, and that case is reported the same way as an uncached track.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map == null || !map.isFileCached(item.uri)) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(map.getCachePath(item.uri));
    }
}
