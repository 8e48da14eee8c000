/*
 * Runs an Android service that keeps an in-memory cache map of audio URLs. It downloads missing
 * files through FileDownloader, and it saves or restores the map through AudioCacheSaver and
 * AudioCacheLoader. Requests arrive as start commands or as direct calls through the binder.
 * Results come back as local broadcasts, which four inner receivers turn into map updates and the
 * service's own AudioCache broadcasts. Each status change in the active map stamps lastChangeTime
 * and each confirmed save stamps lastSaveTime, so a save can be skipped when nothing changed. A
 * public static registry holds maps by cache file name, and activeDownloads with pendingDownloads
 * keeps the service in the foreground until the last counted download finishes, is cancelled or
 * fails.
 */
package com.melviro.offline.edsheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by passing item queries and setters to whichever AudioCacheMap is
 * active at the time; once onDestroy has cleared the map, these calls give empty results or do
 * nothing.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Static registry from cache file name to map, created on the first put and shared by every
     * instance of the service. A ConcurrentHashMap rejects null keys and values, which putCacheMap
     * avoids by ignoring empty names and removing the entry on a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads counted as started by download(). Each release path in the receivers
     * decrements it and clamps it at zero, and reaching zero triggers a save-if-changed and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last save that AudioCacheSaver confirmed for savingFile; hasChanges()
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last map change, stamped by statusChangeListener and again after a
     * load or merge completes.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose save is in flight, or empty when none. startSaver will not
     * start a second save of the same name, and saver broadcasts for other names are ignored.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or empty when none. loadFile will not
     * restart a load of this name, and most loader outcomes for other names are ignored.
     */
    private String loadingFile;
    /**
     * URLs with a download in progress. The set is created on the first add and set back to null
     * once it empties, so null and empty mean the same to isPendingDownload.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Shared builder reused for the start notification and for each progress update, so settings
     * made by one update carry over to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;

    /**
     * Declared before cacheMap because field initializers run in textual order; the map built on
     * the next line receives this callback, and a later declaration would hand it null. On success
     * it broadcasts DELETED, otherwise an error naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (file, path, success) -> {
        if (success) {
            broadcastDeleted(file, path);
        } else {
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Initial map with no file name. onCreate replaces it if it was cleared or is the shared empty
     * map, and selectCacheFile swaps it for the map registered under a file.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Returns null for a null or empty name, for an unknown name, and before any map has been
     * registered, so callers must handle a null map.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return name != null && name.length() > 0 && cacheMaps != null ? cacheMaps.get(name) : null;
    }

    /**
     * Stores map under name, or removes the entry when map is null; a null or empty name is
     * ignored.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the service's
     * private preferences; an empty name or a missing entry gives false.
     */
    static boolean isNotFound(@NonNull Context context, @NonNull String name) {
        boolean status = false;
        if (name.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                status = preferences.getBoolean("notfound_" + name, false);
            }
        }
        return status;
    }

    /**
     * Name of the cache file that cacheMap belongs to; it is empty until selectCacheFile picks
     * one. It is the default file for save and load commands, and download() stamps it on each
     * request.
     */
    @NonNull
    String currentFile = "";
    /**
     * Load waiting for a save to finish. Each saver outcome for savingFile starts it, and loadFile
     * clears it when that exact name is started.
     */
    private String queuedLoadFile = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the notification channel, makes sure a usable map is wired to statusChangeListener,
     * and registers the four local receivers. Each registration is guarded by a null check, so a
     * receiver is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Low importance, secret
        // lockscreen visibility and disabled badge, lights and vibration keep download progress
        // quiet. The channel id matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // statusChangeListener is a field declared after cacheMap, so it is attached here rather
        // than at construction. Without it, map changes would neither stamp lastChangeTime nor be
        // broadcast.
        cacheMap.statusChangeListener = statusChangeListener;

        // Listens for FileDownloader progress and outcomes, which FileDownloaderReceiver handles.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melviro.offline.edsheeran.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melviro.offline.edsheeran.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melviro.offline.edsheeran.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts the in-flight marker as empty, the same value used whenever no save is
                // running.
                savingFile = "";
            }
        }

        // Listens for AudioCacheLoader outcomes, including the file-not-found case that feeds
        // markNotFound.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        // Listens for AudioCacheUpdater results, which follow the SET_DOWNLOADED handoff made for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers, then requests a final save of currentFile if anything changed
     * since the last confirmed save. The map's callbacks are cleared because the map may stay in
     * the static registry and must no longer call into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusChangeListener = null;
            cacheMap.deleteCallback = null;
        }
        // From here on the CacheController methods give empty results, deleteCachedFile returns
        // false, and download returns false unless the URL is still pending.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action, and for save and load an empty FILENAME falls back to
     * currentFile. START_NOT_STICKY means the system does not restart the service after killing it
     * unless new start requests are pending.
     */
    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save; without it the save is forced. startSaver can still skip it for an
            // empty name or a save already running for that name.
            if (!intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(file);
            }
        } else if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // If the name is still null or empty after the fallback, loadFile does nothing.
            loadFile(file);
        } else if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", false);
            // Optional PendingIntent that is passed through to the downloader and fired once the
            // file has arrived, when AUTOPLAY is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.melviro.offline.edsheeran.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Plain download without overwrite or autoplay, with the same results as download().
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true right away for a URL already pending, without counting it again. Only a download
     * that is started raises the counter and puts the service in the foreground. Returns false
     * when there is no map, the URL is empty, or the network is unavailable.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the map, so a pending URL reports true even after onDestroy has cleared
        // the map.
        if (isPendingDownload(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // A new download is needed when overwrite is requested, when the map has no
            // cached-file flag for the URL, or when the flagged file is missing on disk. For
            // example, a URL flagged as cached whose file was removed is downloaded again;
            // otherwise the existing file is reported as ready.
            if (overwrite || !cacheMap.isFileCached(url) || !(new File(cacheMap.getCachePath(url))).exists()) {
                // Without network, nothing is queued or counted and the method falls through to
                // false.
                if (NetworkUtils.isAvailable()) {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Each started download raises the counter once; the release paths in the
                    // receivers lower it and leave the foreground at zero.
                    ++activeDownloads;
                    // Progress updates later reuse this notification id, so one notification
                    // covers all concurrent downloads.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                    (new File(cacheMap.getCacheDir())).mkdirs();
                    // The map chooses the file name and stores it with the URL before the download
                    // starts, so getCachePath on the following lines already returns the
                    // destination path.
                    String name = cacheMap.createFileName(url);
                    cacheMap.setPath(url, name);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
                    intent.putExtra("com.melviro.offline.edsheeran.extra.TO_PATH", cacheMap.getCachePath(url));
                    intent.putExtra("com.melviro.offline.edsheeran.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", autoplay);
                    // Tags the request with the cache file active now. The receivers compare it
                    // with currentFile to tell whether the result belongs to the map still in use.
                    intent.putExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melviro.offline.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Sent as false whatever the overwrite argument was; that argument only
                    // decides above whether to download at all.
                    intent.putExtra("com.melviro.offline.edsheeran.extra.OVERWRITE", false);
                    // Along with the audio Accept header, text/html responses are listed as
                    // unacceptable for the downloader.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.melviro.offline.edsheeran.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // Marked pending only after startService; from then on a repeated request for
                    // the same URL returns true at the top without counting again.
                    addPendingDownload(url);
                    return true;
                }
            } else {
                // The file is already on disk, so there is no download and no counter change, only
                // the READY status and an ALREADY_IN_CACHE broadcast carrying the existing path.
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
                intent.putExtra("com.melviro.offline.edsheeran.extra.TO_PATH", cacheMap.getCachePath(url));
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * True only for URLs added by download() or by a DOWNLOADING broadcast and not yet released; a
     * null URL gives false.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Builds the notification settings once, on first use. They are ongoing, alert-once and
     * without a timestamp, so repeated progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True when a change happened after the last confirmed save. A change at 1000 ms after a save
     * at 1500 ms gives false, and a further change at 2000 ms gives true. Both times start at
     * zero, so a new service with no changes reports false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns false and changes nothing unless a map exists, the URL is non-empty, the network is
     * available and the URL has the cached-file flag. Otherwise it returns true, whether the file
     * is deleted now, later in the background or not at all.
     */
    public final boolean deleteCachedFile(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isFileCached(url)) {
            String path = cacheMap.getCachePath(url);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background. Flags and status change only in
                // the callback after a successful deletion, so a failure leaves the entry marked
                // cached and broadcasts an error instead.
                if ((new File(path)).exists()) {
                    // Taken now: onDestroy may null the field before the deletion ends.
                    final AudioCacheMap map = cacheMap;
                    (new FileDeleteTask(success -> {
                        if (success) {
                            map.setCacheFlag(url, false);
                            map.setStatus(url, CacheItem.CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                    return true;
                }
                // The file is already missing, so the entry is reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setCacheFlag(url, false);
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
            }
            // Also reached when the path is empty, in which case nothing changes.
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public final CacheItem getCacheItem(@NonNull String url) {
        // After the map is cleared this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getCacheItem(url) : CacheItem.empty();
    }

    public final boolean isCached(@NonNull String url) {
        return cacheMap != null ? cacheMap.isCached(url) : false;
    }

    public final boolean isFileCached(@NonNull String url) {
        return cacheMap != null ? cacheMap.isFileCached(url) : false;
    }

    @Nullable
    public final String getCachePath(@NonNull String url) {
        // Gives an empty string rather than null after the map is cleared.
        return cacheMap != null ? cacheMap.getCachePath(url) : "";
    }

    /**
     * This setter and the two that follow do nothing once onDestroy has cleared the map.
     */
    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setCacheFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(url, flag);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Makes the map registered under cacheFile the active one. If no map is registered yet, a new
     * empty map is registered and a load is requested to fill it. Otherwise the registered map is
     * wired to this service's callbacks and, when fillExisting is set, receives the entries of the
     * map that was active before. currentFile is updated in both cases.
     */
    final void selectCacheFile(@NonNull String cacheFile, boolean fillExisting) {
        final AudioCacheMap map = getCacheMap(cacheFile);
        if (map == null) {
            // The previously active map is replaced here without its entries being merged.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusChangeListener = statusChangeListener;
            AudioCacheService.putCacheMap(cacheFile, cacheMap);
            loadFile(cacheFile);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusChangeListener = statusChangeListener;
            // Merging is skipped when no map was active or when the registered map is already the
            // active one.
            if (fillExisting && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = cacheFile;
    }

    final void saveFile(String cacheFile) {
        startSaver(cacheFile, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for cacheFile unless the name is empty or a load of that name is
     * already in flight. loadingFile is set before startService, so a second call for the same
     * name during the load is ignored.
     */
    final void loadFile(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", cacheFile);
            loadingFile = cacheFile;
            startService(intent);
            if (cacheFile.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Saves currentFile only when hasChanges() is true; startSaver still skips an empty
     * currentFile or a save already running for it.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * The intent carries only the file name, while the map itself is placed in the static registry
     * under that name. A save already running for the same name blocks a second one until the
     * saver reports back.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            i.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
            savingFile = filename;
            // ContextCompat starts it as a foreground service from Android O onward and as a plain
            // service on earlier versions.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Writes true under "notfound_" plus the name with apply(), which commits asynchronously;
     * isNotFound reads the same key. Null or empty names are ignored.
     */
    private static void markNotFound(@NonNull Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message, used where no error text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the URL or cache file name the error concerns, and ERROR_MESSAGE holds the text
     * to show.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reported both for downloads into the active map and for downloads recorded into another
     * cache file by the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
        intent.putExtra("com.melviro.offline.edsheeran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
        intent.putExtra("com.melviro.offline.edsheeran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded or merged map has become the active one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, but only when it was the operation in flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver outcomes, acting only on broadcasts that name savingFile. Each of
     * the three outcomes clears savingFile so the next save can start, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or an error
                    // hasChanges() still reports the unsaved changes.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A MERGE_AND_DELETE load folds another cache file into the
     * active map and removes that file, while a plain load activates the map loaded for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop the loaded file
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // When no map is registered under the loaded name, nothing is merged
                            // and nothing is broadcast.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusChangeListener = statusChangeListener;
                                // The active entries are merged into the loaded map, which then
                                // becomes the active one and is registered under currentFile
                                // rather than under the loaded name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                AudioCacheService.putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the background deletion's result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(success -> {
                                    })).execute(path);
                                }
                                // Flags the name for isNotFound and drops its registry entry, so
                                // getCacheMap returns null for it afterwards.
                                markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                // Stamped so that hasChanges() reports true and the merged entries
                                // are written by the next save of currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only to the current file. Loads finishing for
                        // any other name only end the load in progress.
                        if (filename.equals(currentFile)) {
                            // When loadingFile still names this file, as it does for the load just
                            // finished, the loadFile call inside selectCacheFile is suppressed if
                            // no map is registered, instead of starting the same load again. With
                            // fillExisting set, the entries held before the load are merged into
                            // the loaded map.
                            selectCacheFile(filename, true);
                            if (filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            // Marks the map as changed, so the merged result is written back by
                            // the next save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                // A cancelled load is reported only when it is the load in flight.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                // For a merge, a missing file is only recorded as not found; the load in flight is
                // left as it is and no error is broadcast.
                if (intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads handed off to another cache file. A success
     * broadcasts DOWNLOADED, and each outcome releases the URL and the counter only while the URL
     * is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, so autoplay failing never blocks the
                    // release below.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter and the foreground are released only for a URL that is still
                    // pending. A URL already released by FileDownloaderReceiver only gets the
                    // DOWNLOADED broadcast.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --activeDownloads;
                        // Clamped at zero so extra releases cannot drive the counter negative. At
                        // zero, any unsaved change is saved, and stopForeground(true) also removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.KEY");
                // Cancel and error results from the updater send no broadcast of their own; they
                // only release a pending URL.
                if (url != null && url.length() > 0 && isPendingDownload(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.melviro.offline.edsheeran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.KEY");
                if (url != null && url.length() > 0 && isPendingDownload(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME is the cache file that was active
     * when download() was called, and samename tells whether it is still currentFile. A result for
     * another file is applied to the active map only when that map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME");
            final boolean samename = filename != null && filename.equals(currentFile);
            if ("com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
                // A download seen here is added to the pending set, so a later download() for the
                // same URL returns early, but the counter is not raised.
                if (url != null && url.length() > 0 && (samename || cacheMap.isCached(url))) {
                    final String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.melviro.offline.edsheeran.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is not an else-if after the DOWNLOADING branch, but the two actions differ, so
            // at most one of them runs.
            if ("com.melviro.offline.edsheeran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (samename || cacheMap.isCached(url)) {
                        String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");
                        // download() and deleteCachedFile later check this cached-file flag.
                        cacheMap.setCacheFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melviro.offline.edsheeran.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from the pending set below. Evaluated
                        // afterwards, isPendingDownload would always be false, and only same-file
                        // downloads would release the counter.
                        boolean release = samename || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (release) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the active map also held the URL, so the other cache file
                    // records the result as well. The original extras are copied first, then the
                    // file name, KEY and PATH are added for the updater.
                    if (!samename) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent =
                                    new Intent("com.melviro.offline.edsheeran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.melviro.offline.edsheeran.extra.KEY", url);
                            updateIntent.putExtra("com.melviro.offline.edsheeran.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.melviro.offline.edsheeran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
                if (url != null && url.length() > 0 && (samename || cacheMap.isCached(url))) {
                    long receivedLength = intent.getLongExtra("com.melviro.offline.edsheeran.extra.PROGRESS_BYTES", 0L);
                    long contentLength = intent.getLongExtra("com.melviro.offline.edsheeran.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        // Shows only the last path segment: "/x/cache/a.mp3" becomes "a.mp3", a
                        // path with only backslashes is split on those, and a path with no
                        // separator is shown whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        displayName = path;
                        if (i >= 0) {
                            displayName = path.substring(i + 1);
                        }
                    }
                    // The byte counts are narrowed to int, the type setProgress takes, and the
                    // content text shows the file name derived above.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) contentLength, (int) receivedLength, false)
                            .build();
                    // Reuses the id passed to startForeground, so progress updates replace that
                    // same notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.melviro.offline.edsheeran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
                if (url != null && url.length() > 0 && (samename || cacheMap.isCached(url))) {
                    // The status is set for every accepted URL, but the counter is released only
                    // for a same-file or pending download.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (samename || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melviro.offline.edsheeran.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melviro.offline.edsheeran.extra.FROM_URI");
                if (url != null && url.length() > 0 && (samename || cacheMap.isCached(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.melviro.offline.edsheeran.extra.ERROR_MESSAGE");
                    // Sends the downloader's message when there is one, otherwise the generic
                    // error without text.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(url, error);
                    } else {
                        broadcastError();
                    }
                    if (samename || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to the active map in onCreate, in selectCacheFile and on a merge load. Each call
     * stamps lastChangeTime, which is what makes hasChanges() true, then broadcasts STATUS_CHANGE
     * with the status name and key, and passes the change on to statusListener when one is set.
     */
    private CacheController.StatusListener statusChangeListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melviro.offline.edsheeran.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melviro.offline.edsheeran.extra.STATUS", status.name());
        statusIntent.putExtra("com.melviro.offline.edsheeran.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };
}
