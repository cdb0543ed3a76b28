/*
 * Exercises the audio cache service end to end under Robolectric: download, cancel, delete, save
 * and load requests go in as intents or binder calls, and results come back as local broadcasts
 * and as the states of cache entries. Robolectric doesn't run started services on its own, so pump
 * hands each started intent to a ServiceController built on first use, while the main looper is
 * idled and the IntentService worker threads do the real work against a local HttpServer. One
 * receiver records every matching broadcast into a single list, and tests wait on that list or on
 * entry states. The static cache registry is cleared after each test, so no loaded map survives
 * into the next.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cache jobs through AudioCacheService's intents and binder, as the screens use them. The
 * services it starts are run by forwarding each started intent to a ServiceController; their
 * IntentService threads do the work.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for actions and extras, joined to a suffix as in P + "extra.FILENAME".
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    /**
     * The file shared by the screens; SCREEN below is one screen's own file, which mergeAndDelete
     * folds into it.
     */
    private static final String COMMON = "audio_cache.dat";
    private static final String SCREEN = "Audio200521_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one controller that later starts reuse, like
     * a single running service; every one is destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Matching broadcasts in the order they came; received() filters them by action suffix.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * The Accept header of the latest request to a serveTrack path.
     */
    private String acceptHeader;
    private AudioCacheService cache;
    /**
     * Raised on every forwarded intent, so each start command gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler blocked on a latch doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.STATUS_CHANGE",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An intent matches only if the filter holds each of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The cache service is bound before any test step, the same way a screen would bind it.
        cache = bindCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // The registry is static and outlives a test; a new process starts without it.
        AudioCacheService.registerCache(COMMON, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCache() throws Exception {
        // 3000 bytes, each the low byte of its index.
        byte[] body = serveTrack("/song.mp3", 3000);
        String uri = url("/song.mp3");

        download(uri);

        File file = new File(cache.getFilePath(uri));
        // The cached file sits directly in the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The downloader asks the server for audio.
        assertEquals("audio/*", acceptHeader);
        for (String broadcast : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
            // Exactly one of each: the 3000-byte body gives a single progress report, with both
            // byte counts at 3000.
            assertEquals(broadcast, 1, received(broadcast).size());
        }
        Intent progress = received("PROGRESS").get(0);
        assertEquals(3000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), received("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadOfAnHtmlPageIsRefused() throws Exception {
        // Status 200 with an HTML body, so the refusal comes from the content type and not from
        // the status.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html>Not found</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        String uri = url("/page.html");

        startService(downloadIntent(uri));
        pump(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR);

        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the final file nor the .tmp partial is left behind.
        assertFalse(new File(cache.getFilePath(uri) + ".tmp").exists());
        Intent error = received("ERROR").get(0);
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error message names the refused type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Declares 3 << 20 = 3145728 bytes and sends only the first 1024 until released, so the
        // download is in progress when it is cancelled.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[(3 << 20) - 1024]);
            } catch (Exception stoppedByClient) {
                // the client hangs up once cancelled
            }
        });
        String uri = url("/long.mp3");
        cache.downloadFile(uri);
        // Both the DOWNLOADING state and the sent first kilobyte are required before cancelling,
        // so the cancel hits a running transfer.
        pump(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING && requested.getCount() == 0);

        cache.cancelDownload(uri);
        pump(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The downloader stopped itself; the system then destroys it.
        services.get(FileDownloader.class.getName()).destroy();
        // Releases the server handler so its pending write finishes or fails instead of blocking
        // until the server stops.
        release.countDown();
        // Waits for the second CANCELLED broadcast; the asserts then check that no file and no
        // DOWNLOADED broadcast came of it.
        pump(() -> received("CANCELLED").size() == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".tmp").exists());
        assertTrue(received("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        serveTrack("/song.mp3", 100);
        String uri = url("/song.mp3");
        download(uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        pump(() -> !received("DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the entry is kept as READY instead of being removed.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertEquals(file.getPath(), received("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        cache.selectFile(COMMON);
        // Entry a is flagged cached and DOWNLOADED; entry b stores progress 1234 as QUEUED and
        // isn't cached, so the reload must keep all three fields.
        cache.setItemFlag("http://host/a.mp3", true);
        cache.setItemStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.setItemProgressStatus("http://host/b.mp3", 1234, CacheItem.CacheState.QUEUED);
        startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        pump(() -> !received("SAVED").isEmpty());
        assertEquals(COMMON, received("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // The old service is destroyed and COMMON removed from the registry, so findCache
        // returning non-null proves the load.
        AudioCacheService fresh = restartCacheService();
        startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", COMMON));
        pump(() -> AudioCacheService.findCache(COMMON) != null);
        fresh.selectFile(COMMON);

        CacheItem a = fresh.getItem("http://host/a.mp3");
        assertTrue(a.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        CacheItem b = fresh.getItem("http://host/b.mp3");
        assertFalse(b.cached);
        assertEquals(CacheItem.CacheState.QUEUED, b.state);
        assertEquals(1234, b.progress);
    }

    @Test
    public void mergeAndDeleteFoldsTheScreensCacheIntoTheCommonOne() throws Exception {
        // Built and saved directly under the screen's name, standing in for a screen's own cache
        // file.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        own.setCached("http://host/own.mp3", true);
        own.save(app, SCREEN, new DefaultCancelSignal());

        cache.selectFile(COMMON);
        cache.setItemFlag("http://host/common.mp3", true);
        cache.mergeAndDelete(SCREEN);
        // Waits for one LOADED broadcast and for the screen's file to be deleted.
        pump(() -> received("LOADED").size() == 1 && !app.getFileStreamPath(SCREEN).exists());

        assertTrue(cache.isCached("http://host/own.mp3"));
        assertTrue(cache.isCached("http://host/common.mp3"));
        // The screen's file is marked gone and never asked for again.
        cache.mergeAndDelete(SCREEN);
        // The second call starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void fetcherReportsTheTotalThenEachChunkAndStopsWhenTold() throws Exception {
        byte[] body = serveTrack("/song.mp3", 2500);
        File file = new File(app.getCacheDir(), "song.mp3");
        List<Long> reports = new ArrayList<>();
        // Buffer 1000 over 2500 bytes: setTotalBytes reports 2500 first, then onProgress gets the
        // running totals 1000, 2000 and 2500.
        HttpFetcher.fetch(url("/song.mp3"), file, "audio/*", Arrays.asList("text/html"), listener(reports, 1000, Long.MAX_VALUE));
        assertEquals(Arrays.asList(2500L, 1000L, 2000L, 2500L), reports);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        reports.clear();
        File stopped = new File(app.getCacheDir(), "stopped.mp3");
        // stopAt 2000 makes onProgress return true at 2000, so the fetch stops and leaves neither
        // the file nor its .tmp.
        HttpFetcher.fetch(url("/song.mp3"), stopped, "audio/*", null, listener(reports, 1000, 2000));
        assertEquals(Arrays.asList(2500L, 1000L, 2000L), reports);
        assertFalse(stopped.exists());
        assertFalse(new File(stopped.getPath() + ".tmp").exists());
    }

    @Test
    public void everyItemChangeIsReportedAndMakesTheCacheSaveIfChanged() throws Exception {
        cache.selectFile(COMMON);
        // Waits for the ERROR broadcast that selecting COMMON, with no saved file yet, produces.
        pump(() -> !received("ERROR").isEmpty());
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        startService(saveIfChanged);
        pump(this::isIdle);
        // With nothing changed, save-if-changed starts no AudioCacheSaver.
        assertFalse(services.containsKey(AudioCacheSaver.class.getName()));

        // A new entry with progress 0 is reported with status NONE.
        cache.setItemProgress("http://host/a.mp3", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("http://host/a.mp3", change.getStringExtra(P + "extra.FILE"));
        assertEquals("NONE", change.getStringExtra(P + "extra.STATUS"));
        // The same intent now starts the saver, because an entry changed.
        startService(saveIfChanged);
        pump(() -> !received("SAVED").isEmpty());
        assertTrue(app.getFileStreamPath(COMMON).exists());
    }

    @Test
    public void aCachedTrackWhoseFileExistsIsNotFetchedAgain() throws Exception {
        serveTrack("/song.mp3", 100);
        String uri = url("/song.mp3");
        download(uri);
        broadcasts.clear();

        // The call still returns true, but reports ALREADY_IN_CACHE, starts no downloader and
        // stops the service's foreground state.
        assertTrue(cache.downloadFile(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void entriesMadeBeforeAnyFileIsSelectedAreKeptByTheFirstSelection() {
        // The entry is made before any file is selected and must survive the first selection.
        cache.setItemFlag("http://host/early.mp3", true);
        cache.selectFile(COMMON);
        pump(() -> !received("ERROR").isEmpty());
        assertTrue(cache.isCached("http://host/early.mp3"));
    }

    @Test
    public void cancelRequestsAreNoDownloadsAndNeedNoExtras() {
        // The downloader's ERROR is recorded too, so a cancel taken for a download would show up
        // here.
        listen(P + "FileDownloader.broadcast.ERROR");
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // One cancel names another uri and one carries no extras at all.
        startService(new Intent(cancel).putExtra(P + "extra.FROM_URI", url("/other.mp3")));
        startService(cancel);
        pump(() -> !received("CANCELLED").isEmpty());
        // Runs the downloader's worker looper, the IntentService field mServiceLooper, so both
        // queued intents have been handled before the asserts.
        shadowOf((Looper) ReflectionHelpers.getField(services.get(FileDownloader.class.getName()).get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // One CANCELLED and no ERROR: neither cancel was treated as a download.
        assertEquals(1, received("CANCELLED").size());
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void aLoaderCancelLeavesTheQueuedRequestsAndOneWithoutExtrasIsAnError() throws Exception {
        listen(P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheLoader.broadcast.ERROR");
        // An empty map saved under SCREEN gives the first load a file to read.
        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).save(app, SCREEN, new DefaultCancelSignal());
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        services.put(AudioCacheLoader.class.getName(), loader);
        Looper worker = ReflectionHelpers.getField(loader.get(), "mServiceLooper");
        // The paused worker holds all three starts until each has been queued.
        shadowOf(worker).pause();
        loader.withIntent(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", SCREEN)).startCommand(0, 1);
        loader.withIntent(new Intent(app, AudioCacheLoader.class)).startCommand(0, 2);
        loader.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class)).startCommand(0, 3);
        // The system destroys a service that stopped itself.
        if (shadowOf(loader.get()).isStoppedBySelf()) {
            services.remove(AudioCacheLoader.class.getName()).destroy();
        }
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The first request loads and the one without extras fails, both after the cancel, so the
        // cancel left the queued requests in place.
        assertEquals(1, received("LOADED").size());
        assertEquals(1, received("ERROR").size());
        assertNotNull(AudioCacheService.findCache(SCREEN));
    }

    @Test
    public void aDownloadFinishingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        serveTrack("/song.mp3", 100);
        String uri = url("/song.mp3");
        // Waits on the ERROR broadcast from selecting SCREEN with no saved file.
        cache.selectFile(SCREEN);
        pump(() -> !received("ERROR").isEmpty());
        cache.downloadFile(uri);
        // The downloader intent is taken while SCREEN is selected and run only after COMMON is
        // selected.
        Intent downloaderIntent = nextStarted(FileDownloader.class);
        cache.selectFile(COMMON);
        startService(downloaderIntent);
        // Finishes once the SCREEN file is written and the download is reported.
        pump(() -> app.getFileStreamPath(SCREEN).exists() && !received("DOWNLOADED").isEmpty());

        // Dropped from the registry before the file is read back into a separate map.
        AudioCacheService.registerCache(SCREEN, null);
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        screenMap.load(app, SCREEN, new DefaultCancelSignal());
        assertTrue(screenMap.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, screenMap.getStatus(uri));
    }

    // ---- helpers ----

    /** Records these broadcasts too, after the cache service has had them. */
    private void listen(String... actions) {
        // The same recorder is registered again, so it gets these actions besides the ones from
        // setUp.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private AudioCacheService bindCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // onBind returns a ServiceBinder whose serviceRef holds the service, which the tests then
        // call directly.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private AudioCacheService restartCacheService() {
        // Pending starts and main-looper work are drained before the destroy, and again after it,
        // so in-flight work finishes first.
        pump(this::isIdle);
        services.remove(AudioCacheService.class.getName()).destroy();
        pump(this::isIdle);
        // Removes COMMON from the registry so that only a fresh load can put it back.
        AudioCacheService.registerCache(COMMON, null);
        // Earlier broadcasts are dropped so waits in the new service see only its own.
        broadcasts.clear();
        return bindCacheService();
    }

    private Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private void download(String uri) {
        startService(downloadIntent(uri));
        pump(() -> !received("DOWNLOADED").isEmpty());
    }

    private void startService(Intent intent) {
        // Under Robolectric this only queues the intent; pump delivers it.
        app.startService(intent);
    }

    private Intent nextStarted(Class<?> type) {
        // Takes the intent off the queue so that pump won't run it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean isIdle() {
        // Idle means no queued starts and an idle main looper; worker threads may still be busy.
        return shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper and hands each started service its intent, until done. */
    @SuppressWarnings("unchecked")
    private void pump(BooleanSupplier done) {
        // After 10 seconds the loop fails with "timed out" instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    try {
                        // The first start of a class builds and creates its controller, as the
                        // system would create the service.
                        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, controller);
                }
                // Each forwarded start gets the next startId.
                controller.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Runs main-looper work such as broadcast delivery, then sleeps 5 ms to give
                // worker threads time.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private byte[] serveTrack(String path, int size) {
        byte[] body = new byte[size];
        // Byte i is i cast to byte, so values repeat every 256 and a misplaced chunk changes the
        // content.
        for (int i = 0; i < size; i++) body[i] = (byte) i;
        server.createContext(path, exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        // Matches on the suffix, so "ERROR" picks up every recorded ERROR action, including those
        // added through listen.
        for (Intent intent : broadcasts) if (intent.getAction().endsWith("." + name)) found.add(intent);
        return found;
    }

    /**
     * Records the total first and then each cumulative count; onProgress returns true to stop once
     * the count reaches stopAt, and Long.MAX_VALUE never stops it.
     */
    private static HttpFetcher.ProgressListener listener(List<Long> reports, int bufferSize, long stopAt) {
        return new HttpFetcher.ProgressListener() {
            @Override
            public int bufferSize() {
                return bufferSize;
            }

            @Override
            public boolean onProgress(long bytes) {
                reports.add(bytes);
                return bytes >= stopAt;
            }

            @Override
            public void setTotalBytes(long total) {
                reports.add(total);
            }
        };
    }
}
