package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String A = "com.melviro.offline.edsheeran.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<String, Service> started = new HashMap<>();
    private final List<Service> bound = new ArrayList<>();
    private final List<BroadcastReceiver> listeners = new ArrayList<>();
    private final TestServer server;
    private AudioCacheService service;

    public AudioCacheServiceTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void bind() throws Exception {
        // The registry of maps is static: start each test as a fresh process would
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = bindService();
        IntentFilter filter = filter(A + "DOWNLOADED");
        for (String a : new String[]{"ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "DOWNLOADING"}) {
            filter.addAction(A + a);
        }
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        await(A + "ERROR"); // no cache file yet
    }

    /** LocalBroadcastManager outlives a test: what a test registered goes with it. */
    @After
    public void close() {
        for (BroadcastReceiver r : listeners) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        }
        for (Service s : bound) {
            s.onDestroy();
        }
        server.close();
    }

    private void listen(BroadcastReceiver receiver, IntentFilter filter) {
        listeners.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Binds the service and selects the screen's cache file, as the screen's cacheConnection does. */
    private AudioCacheService bindService() {
        Service created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService s = (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        s.selectCacheFile("audio_cache.dat", false);
        bound.add(s);
        return s;
    }

    @Test
    public void downloadStoresTheFileFlagsItAndShowsProgress() throws Exception {
        byte[] body = new byte[50000];
        body[49999] = 7;
        String url = server.serve("/a/song.mp3", "audio/mpeg", body).url("/a/song.mp3");
        List<Notification> shown = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees the notification the service posted
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.melviro.offline.edsheeran.FileDownloader.broadcast.PROGRESS"));

        assertTrue(service.download(url, false, false, null));
        String path = await(A + "DOWNLOADED").getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");

        assertEquals(new File(service.cacheMap.getCacheDir()), new File(path).getParentFile());
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isFileCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        Notification last = shown.get(shown.size() - 1);
        assertEquals(50000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(50000, last.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void cachedUriIsNotDownloadedAgain() throws Exception {
        String url = cached("http://127.0.0.1:1/b.mp3");
        assertTrue(service.download(url, false, false, null));
        assertEquals(service.getCachePath(url), await(A + "ALREADY_IN_CACHE").getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedContentTypeIsAnErrorAndKeepsNoFile() throws Exception {
        String url = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes()).url("/page.mp3");
        service.download(url, false, false, null);
        assertTrue(await(A + "ERROR").getStringExtra("com.melviro.offline.edsheeran.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
        assertFalse(service.isFileCached(url));
        assertEquals(0, new File(service.cacheMap.getCacheDir()).list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Sends a chunk every 20 ms, so the download is still running when CANCEL comes
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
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
            // As the screen's "cancel download" entry sends it
            Intent cancel = new Intent("com.melviro.offline.edsheeran.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            cancel.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
            cancel.putExtra("com.melviro.offline.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
            cancel.putExtra("com.melviro.offline.edsheeran.extra.AUDIO_CACHE_FILENAME", service.currentFile);
            service.startService(cancel);
            waitUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
            assertEquals(0, new File(service.cacheMap.getCacheDir()).list().length);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = cached("http://127.0.0.1:1/c.mp3");
        String path = service.getCachePath(url);
        Intent delete = new Intent("com.melviro.offline.edsheeran.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra("com.melviro.offline.edsheeran.extra.FROM_URI", url);
        service.onStartCommand(delete, 0, 1);
        assertEquals(path, await(A + "DELETED").getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(url));
    }

    @Test
    public void savedMapIsLoadedBackByTheNextService() throws Exception {
        String url = cached("http://127.0.0.1:1/d.mp3");
        Intent save = new Intent("com.melviro.offline.edsheeran.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        service.onStartCommand(save, 0, 1);
        await(A + "SAVED");
        assertNotNull(shadowOf(started.get(AudioCacheSaver.class.getName())).getLastForegroundNotification());

        String path = service.getCachePath(url);
        // A new process: the service and the registry start empty
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService next = bindService();
        await(A + "LOADED");
        assertTrue(next.isFileCached(url));
        assertEquals(path, next.getCachePath(url));
    }

    @Test
    public void oldScreenCacheFileIsMergedAndDeleted() throws Exception {
        String kept = cached("http://127.0.0.1:1/e.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://127.0.0.1:1/old.mp3", "old.mp3");
        old.setCacheFlag("http://127.0.0.1:1/old.mp3", true);
        AudioCacheSaver.writeMap(app, "Audio528668_cache.dat", old);
        // As the screen's cacheConnection asks for it
        Intent merge = new Intent(service, AudioCacheLoader.class);
        merge.putExtra("com.melviro.offline.edsheeran.extra.FILENAME", "Audio528668_cache.dat");
        merge.putExtra("com.melviro.offline.edsheeran.extra.MERGE_AND_DELETE", true);
        service.startService(merge);
        await(A + "LOADED");
        waitUntil(() -> !app.getFileStreamPath("Audio528668_cache.dat").exists());

        assertTrue(service.isFileCached("http://127.0.0.1:1/old.mp3"));
        assertTrue(service.isFileCached(kept));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == service.cacheMap);
        assertTrue(AudioCacheService.isNotFound(app, "Audio528668_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = server.serve("/f.mp3", "audio/mpeg", new byte[100]).url("/f.mp3");
        service.download(url, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        // The screen switches to another cache file before the download runs
        service.selectCacheFile("other_cache.dat", false);
        start(download);
        String path = await(A + "DOWNLOADED").getStringExtra("com.melviro.offline.edsheeran.extra.TO_PATH");

        assertFalse(service.isCached(url));
        try (DataInputStream in = new DataInputStream(app.openFileInput("audio_cache.dat"))) {
            AudioCacheMap stored = AudioCacheMap.read(in);
            assertTrue(stored.isFileCached(url));
            assertEquals(path, stored.getCachePath(url));
        }
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** A file in the cache folder flagged as cached in the service's map. */
    private String cached(String url) throws Exception {
        AudioCacheMap map = service.cacheMap;
        new File(map.getCacheDir()).mkdirs();
        map.setPath(url, map.createFileName(url));
        Files.write(new File(map.getCachePath(url)).toPath(), new byte[]{1, 2, 3});
        map.setCacheFlag(url, true);
        return url;
    }

    /** Runs a service the code started, as the system would: one instance per class. */
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service s = started.get(name);
        if (s == null) {
            s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            started.put(name, s);
        }
        s.onStartCommand(intent, 0, started.size());
    }

    private Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    received.remove(i);
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs started services and the main looper until done, for at most 5 seconds. */
    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
