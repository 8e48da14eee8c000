/*
 * Tests AudioCacheService against real files and a local HTTP server, bound through ServiceBinder
 * with one cache file selected, as the screen uses it. Robolectric does not run services the code
 * starts. waitUntil takes them from the application's started-service queue and runs them through
 * start(), one instance per class. It also idles the main looper, so LocalBroadcastManager
 * deliveries reach received, where await() takes the first broadcast of a given action. The static
 * cache-map registry outlives a test, so it is cleared before binding.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The cache jobs through AudioCacheService as the screen binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes shared by the service's broadcast actions and intent extras; a test appends the
     * short name, as in A + "DOWNLOADED".
     */
    private static final String A = "com.melviro.offline.edsheeran.AudioCache.broadcast.";
    private static final String X = "com.melviro.offline.edsheeran.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts not yet taken by await, in arrival order; await removes only the one it returns.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Started services by class name, so a second intent for the same class reuses the instance,
     * as the system would.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Every bound service, so each gets onDestroy at the end of the test.
     */
    private final List<Service> bound = new ArrayList<>();
    private final List<BroadcastReceiver> listeners = new ArrayList<>();
    private TestServer server;
    private AudioCacheService service;

    @Before
    public void bind() throws Exception {
        server = new TestServer();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the registry is static
        service = bindService();
        // One filter covers all seven cache actions, so every one of them lands in received.
        IntentFilter filter = filter(A + "DOWNLOADED");
        for (String a : new String[]{"ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "DOWNLOADING"}) {
            filter.addAction(A + a);
        }
        // Listening before the await catches the ERROR from the first load. Taking it here keeps
        // it from satisfying a later await(A + "ERROR").
        listen(filter, received::add);
        await(A + "ERROR"); // no cache file yet
    }

    /** LocalBroadcastManager outlives a test: what a test registered goes with it. */
    @After
    public void close() {
        for (BroadcastReceiver r : listeners) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        }
        for (Service s : bound) {
            // onDestroy is called directly because the services were built by hand and no
            // controller is kept to destroy them.
            s.onDestroy();
        }
        server.close();
    }

    @Test
    public void downloadStoresTheFileFlagsItAndShowsProgress() throws Exception {
        // Zeros ending in a 7, so a file cut short or padded fails the byte-for-byte comparison.
        byte[] body = new byte[50000];
        body[49999] = 7;
        String url = server.serve("/a/song.mp3", "audio/mpeg", body).url("/a/song.mp3");
        List<Notification> shown = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver: sees the notification it posted
        listen(filter("com.melviro.offline.edsheeran.FileDownloader.broadcast.PROGRESS"),
                i -> shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification)));

        // true means the job was queued; DOWNLOADED comes only once waitUntil has run the started
        // service.
        assertTrue(service.download(url, false, false, null));
        File file = new File(await(A + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The file lands directly in the map's cache folder.
        assertEquals(new File(service.cacheMap.getCacheDir()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(service.isFileCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        // The last progress notification must show the full 50000 of 50000 bytes.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(50000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(50000, last.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void downloadWithoutNetworkHoldsNoSlotSoTheNextOneEndsAndSaves() throws Exception {
        String url = server.serve("/g.mp3", "audio/mpeg", new byte[100]).url("/g.mp3");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, download refuses: no foreground notification and no download
        // notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.download(url, false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // With the network back, the second download runs through and the map is saved. Both the
        // foreground state and the notification are gone.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(service.download(url, false, false, null));
        await(A + "DOWNLOADED");
        await(A + "SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedFileIsNotDownloadedAgainAndIsDeletedOnRequest() throws Exception {
        String url = cached("/b.mp3");
        // The existing file's path, compared with what the broadcasts report.
        String path = service.getCachePath(url);
        assertTrue(service.download(url, false, false, null));
        assertEquals(path, await(A + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No started service means no download was queued.
        assertNull(shadowOf(app).getNextStartedService());

        Intent delete = new Intent("com.melviro.offline.edsheeran.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        // Delete goes straight to onStartCommand with startId 1, as the system would deliver it.
        service.onStartCommand(delete.putExtra(X + "FROM_URI", url), 0, 1);
        assertEquals(path, await(A + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(url));
    }

    @Test
    public void deletionEndingAfterTheServiceIsDestroyedStillUnflagsTheFile() throws Exception {
        String url = cached("/h.mp3");
        // The map is kept before onDestroy, so the check reads the same map that the deletion
        // updates.
        AudioCacheMap map = service.cacheMap;
        service.onStartCommand(new Intent("com.melviro.offline.edsheeran.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url), 0, 1);
        service.onDestroy();
        await(A + "DELETED");
        assertFalse(map.isFileCached(url));
    }

    @Test
    public void loadOfAnotherCacheFileCanBeAskedForAgain() throws Exception {
        // An empty map written to a second file gives LOAD_CACHE something to load.
        AudioCacheSaver.writeMap(app, "other_cache.dat", new AudioCacheMap(null));
        Intent load = new Intent("com.melviro.offline.edsheeran.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "other_cache.dat");
        listen(filter("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.LOADED"), received::add);
        // await's polling runs this first intent and takes it off the started-service queue.
        service.onStartCommand(load, 0, 1);
        await("com.melviro.offline.edsheeran.AudioCacheLoader.broadcast.LOADED");
        // So the next queued service must come from this second request: the loader starts again
        // for a file it has already loaded.
        service.onStartCommand(load, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedContentTypeIsAnErrorAndKeepsNoFile() throws Exception {
        // The server answers an .mp3 path with an HTML content type.
        String url = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes()).url("/page.mp3");
        service.download(url, false, false, null);
        assertTrue(await(A + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
        assertFalse(service.isFileCached(url));
        // Nothing is left in the cache folder, not even a partial file.
        assertEquals(0, new File(service.cacheMap.getCacheDir()).list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A chunk every 20 ms: the download still runs when CANCEL comes
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 250 chunks of 1000 bytes at 20 ms each take about 5 s, as long as waitUntil's
                // limit, so only the cancel ends the wait in time.
                for (int i = 0; i < 250; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            service.download(url, false, false, null);
            await(A + "DOWNLOADING");
            // as the screen's "cancel download" entry sends it
            Intent cancel = new Intent("com.melviro.offline.edsheeran.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            cancel.putExtra(X + "FROM_URI", url);
            cancel.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
            cancel.putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFile);
            // startService only queues the intent; waitUntil's loop runs it on FileDownloader.
            service.startService(cancel);
            waitUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
            // The cancelled download leaves no partial file in the cache folder.
            assertEquals(0, new File(service.cacheMap.getCacheDir()).list().length);
        } finally {
            // Delay 0 stops the server at once, even if the handler is still writing.
            slow.stop(0);
        }
    }

    @Test
    public void savedMapIsLoadedBackByTheNextService() throws Exception {
        String url = cached("/d.mp3");
        String path = service.getCachePath(url);
        // SAVE_CACHE starts AudioCacheSaver, which must have gone foreground by the time SAVED
        // arrives.
        service.onStartCommand(new Intent("com.melviro.offline.edsheeran.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        await(A + "SAVED");
        assertNotNull(shadowOf(started.get(AudioCacheSaver.class.getName())).getLastForegroundNotification());

        // a new process: the service and the registry start empty
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Binding afresh selects audio_cache.dat again, and this time its load ends in LOADED
        // rather than ERROR.
        AudioCacheService next = bindService();
        await(A + "LOADED");
        assertTrue(next.isFileCached(url));
        assertEquals(path, next.getCachePath(url));
    }

    @Test
    public void oldScreenCacheFileIsMergedAndDeleted() throws Exception {
        String kept = cached("/e.mp3");
        String old = server.url("/old.mp3");
        // A map under the old screen's file name, with one flagged url.
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setPath(old, "old.mp3");
        oldMap.setCacheFlag(old, true);
        AudioCacheSaver.writeMap(app, "Audio528668_cache.dat", oldMap);
        // as the screen's cacheConnection asks for it
        Intent merge = new Intent(service, AudioCacheLoader.class);
        merge.putExtra(X + "FILENAME", "Audio528668_cache.dat");
        // MERGE_AND_DELETE makes the loader fold the old map into the current one and then delete
        // the old file.
        service.startService(merge.putExtra(X + "MERGE_AND_DELETE", true));
        await(A + "LOADED");
        // The deletion may finish after LOADED, so the test waits for the file itself to go.
        waitUntil(() -> !app.getFileStreamPath("Audio528668_cache.dat").exists());

        assertTrue(service.isFileCached(old));
        assertTrue(service.isFileCached(kept));
        // The merged map is the service's own map and the one in the registry, not a copy.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "Audio528668_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = server.serve("/f.mp3", "audio/mpeg", new byte[100]).url("/f.mp3");
        service.download(url, false, false, null);
        // Taken off the queue before it runs, so the selection can change in between.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCacheFile("other_cache.dat", false); // switched before the download ran
        start(download);
        String path = await(A + "DOWNLOADED").getStringExtra(X + "TO_PATH");

        // The result went to audio_cache.dat, the file the download was queued for, so the newly
        // selected map has no record of it.
        assertFalse(service.isCached(url));
        // Read straight from the app's files directory to check what was written to disk.
        try (DataInputStream in = new DataInputStream(app.openFileInput("audio_cache.dat"))) {
            AudioCacheMap stored = AudioCacheMap.read(in);
            assertTrue(stored.isFileCached(url));
            assertEquals(path, stored.getCachePath(url));
        }
    }

    /** Binds the service and selects the screen's cache file, as cacheConnection does. */
    private AudioCacheService bindService() {
        // The binder's serviceRef gives the service instance behind onBind.
        Service created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService s = (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        // Selecting audio_cache.dat starts its load, which broadcasts ERROR while no such file
        // exists.
        s.selectCacheFile("audio_cache.dat", false);
        bound.add(s);
        return s;
    }

    /** A file in the cache folder, flagged in the service's map. */
    private String cached(String path) throws Exception {
        String url = server.url(path);
        AudioCacheMap map = service.cacheMap;
        new File(map.getCacheDir()).mkdirs();
        map.setPath(url, map.createFileName(url));
        // Three bytes of content make the file exist without any download.
        Files.write(new File(map.getCachePath(url)).toPath(), new byte[]{1, 2, 3});
        map.setCacheFlag(url, true);
        return url;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Adds CATEGORY_DEFAULT. Filter matching checks only the intent's own categories, so
        // intents with none still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void listen(IntentFilter filter, java.util.function.Consumer<Intent> onReceive) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        };
        listeners.add(receiver);
        // The application's LocalBroadcastManager is shared across tests, so close() unregisters
        // every receiver added here.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Runs a service the code started as the system would: one instance per class. */
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service s = started.get(name);
        if (s == null) {
            s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            started.put(name, s);
        }
        // startId is the number of service classes built so far, not a count of intents.
        s.onStartCommand(intent, 0, started.size());
    }

    private Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        // Removes only the first broadcast of that action, so two awaits of the same action need
        // two broadcasts.
        waitUntil(() -> {
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    received.remove(i);
                    // The assignment stores the match; the test is true for any non-null entry.
                    return (found[0] = i) != null;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs started services and the main looper until done, for at most 5 seconds. */
    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            // One queued service per round; a job that starts another service has it run in a
            // later round.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            }
            // Idling delivers posted broadcasts and other main-thread work, while background
            // threads move on during the 10 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
