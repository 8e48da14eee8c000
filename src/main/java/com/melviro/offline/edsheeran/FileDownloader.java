/*
 * Downloads one remote file per intent into a local path and reports each stage by local
 * broadcast. onStartCommand runs on the main thread before the intent is queued and records
 * cancels in the shared map. onHandleIntent then handles queued requests one by one on the worker
 * thread: it streams into a .part file, checks that map between chunks, and renames the part to
 * the target when complete. A successful download broadcasts DOWNLOADING, repeated PROGRESS, a
 * final PROGRESS and DOWNLOADED; otherwise CANCELLED or ERROR ends it.
 */
package com.melviro.offline.edsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one request at a time on its worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so it reaches a download already
 * running as well as one still queued. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    // Progress goes out at most this often, and once more at the end
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Time of the last CANCEL for each uri. It stops the downloads of that uri requested up to
     * then (TIMESTAMP), not one requested again afterwards.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.melviro.offline.edsheeran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
            if (url != null) {
                // A CANCEL without a TIMESTAMP counts as sent now, so it stops every download of
                // that uri requested up to this moment. Example: a request stamped 1000 and a
                // cancel stamped 1500 give 1500 >= 1000, so it is cancelled; a new request stamped
                // 2000 runs.
                cancels.put(url, intent.getLongExtra("com.melviro.offline.edsheeran.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is queued too, and does nothing there, so the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.melviro.offline.edsheeran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
        String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");
        // A request without TIMESTAMP is stamped 0, so any recorded cancel of its uri, earlier or
        // later, stops it.
        long requested = intent.getLongExtra("com.melviro.offline.edsheeran.extra.TIMESTAMP", 0L);
        if (url == null || url.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // Checked before connecting, so a download cancelled while still queued never opens a
        // connection.
        if (isCancelled(url, requested)) {
            broadcast(intent, "com.melviro.offline.edsheeran.FileDownloader.broadcast.CANCELLED");
            return;
        }
        File file = new File(path);
        // Written beside the target and renamed when complete, so a cut download is never taken
        // for a cached file.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // openConnection on a non-HTTP url returns another connection type, and the cast's
            // ClassCastException is reported as ERROR below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.melviro.offline.edsheeran.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses are downloaded; any other code is reported as ERROR with its
            // status line, and nothing is written.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melviro.offline.edsheeran.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are stripped and the type lower-cased before the lookup, e.g.
                // "Text/HTML; charset=UTF-8" becomes "text/html", so the listed types must be
                // lower case to match; Locale.US keeps the lowering independent of the device
                // locale.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    broadcastError(intent, "Unacceptable content type " + type);
                    return;
                }
            }
            broadcast(intent, "com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADING");
            // -1 when the server sends no length; progress then carries -1 as the total until the
            // final report.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first chunk always report progress, since now - 0 exceeds
            // the interval.
            long lastProgress = 0;
            boolean cancelled = false;
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Tested after a read, so the chunk just read is dropped and the part file is
                    // deleted below.
                    if (isCancelled(url, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, received, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "com.melviro.offline.edsheeran.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // Runs after the streams have closed. The final report always goes out; with an
            // unknown length the received count doubles as the total, e.g. 52000 of 52000.
            broadcastProgress(intent, received, total > 0 ? total : received);
            // Any previous copy is removed first so the rename puts the new download in its place;
            // a failed rename is reported as ERROR.
            if (file.exists()) {
                file.delete();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + path);
            }
            broadcast(intent, "com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | ClassCastException e) {
            // Covers a malformed url, connection and read failures, a failed rename and a non-HTTP
            // url; the part file is removed so no fragment is left behind.
            part.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Also runs on every early return inside the try.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // No entry means never cancelled; an entry stays in the map, so it keeps stopping later
        // requests stamped no later than it.
        return cancelled != null && cancelled >= requested;
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = reply(request, "com.melviro.offline.edsheeran.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.melviro.offline.edsheeran.extra.PROGRESS_BYTES", received);
        intent.putExtra("com.melviro.offline.edsheeran.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "com.melviro.offline.edsheeran.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.melviro.offline.edsheeran.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    /**
     * The request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT)
     * go back with every reply.
     */
    private static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
