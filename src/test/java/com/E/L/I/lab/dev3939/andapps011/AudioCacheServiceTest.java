/*
 * Exercises the cache service in Robolectric against a local HTTP server that serves one WAV body
 * and one HTML page, and records every local broadcast the cache service and its loader send.
 * setUp starts the server on a free port, registers the receiver, binds the service, selects the
 * shared cache file and then clears the recorded list, so each test sees only its own broadcasts.
 * Tests send start intents, pump, and then read status sequences and the first matching broadcasts
 * through the statuses and first helpers. The server counts requests so a test can prove that a
 * cached track is not fetched again.
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for intent extra keys; joined with names such as FROM_URI, TO_PATH, FILENAME and
     * STATUS.
     */
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps011.extra.";
    /**
     * Prefix shared by the cache service's action and broadcast names, for example CACHE +
     * "broadcast.SAVED".
     */
    private static final String CACHE = "com.E.L.I.lab.dev3939.andapps011.AudioCache.";
    /**
     * Body served for /track.wav; tests compare the cached file's bytes against it.
     */
    private static final byte[] TRACK = "RIFF-track-bytes".getBytes();

    /**
     * Every broadcast the receiver gets, in arrival order; both helpers scan it from the start.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Bumped by the handlers of both paths; a value of 1 after two downloads shows the second one
     * made no request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Context context;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        AppHost.reset();
        // Port 0 lets the system pick a free port, so base is built from the bound address once
        // the server is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.wav", "audio/wav", TRACK);
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Intents with no category match any filter, but an intent that carries the default
        // category only matches if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The seven cache broadcasts share the CACHE prefix; the loader's LOADED action has its
        // own prefix and is added on its own.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.LOADED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // As the screen does once bound: the shared cache file becomes current (none on disk yet).
        service = AppHost.service(AudioCacheService.class);
        service.selectFile("audio_cache.dat", true);
        // Pumping before the clear lets the selection finish, so the broadcasts it sends are
        // dropped rather than seen by the tests.
        AppHost.pump();
        received.clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesCacheFile() throws IOException {
        String uri = base + "/track.wav";
        download(uri);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        // The stored file must sit directly inside the folder the map reports.
        assertEquals(new File(service.cacheMap.getCacheFolder()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        Intent downloaded = first("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio_cache.dat", first("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where the save is expected to write.
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void htmlResponseIsRejectedAndLeavesNoFile() {
        String uri = base + "/page";
        download(uri);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertTrue(first("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndDeleteRemovesIt() {
        String uri = base + "/track.wav";
        download(uri);
        String path = service.getFilePath(uri);
        // Clearing here means first() and statuses() see only the second request's broadcasts.
        received.clear();

        download(uri);
        assertEquals(1, requests.get());
        assertEquals(path, first("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Arrays.asList("READY"), statuses(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        context.startService(new Intent(CACHE + "action.DELETE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        AppHost.pump();
        assertEquals(path, first("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The entry outlives the delete: its file and cached flag are gone, but its state is still
        // READY.
        assertEquals(CacheItem.CacheState.READY, service.cacheMap.getState(uri));
    }

    @Test
    public void savedCacheFileLoadsBackWithTheSameEntries() {
        AudioCacheMap saved = service.cacheMap;
        saved.setPath("http://h/a.mp3", "/cache/a.mp3");
        saved.setCached("http://h/a.mp3", true);
        saved.setStatus("http://h/a.mp3", CacheItem.CacheState.PAUSED);
        saved.setProgress("http://h/a.mp3", 1234);
        saved.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        context.startService(new Intent(CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class));
        AppHost.pump();
        assertEquals("audio_cache.dat", first("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A service that holds no map for the file reads it from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service.selectFile("audio_cache.dat", false);
        AppHost.pump();

        assertEquals("audio_cache.dat", first("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotSame(saved, service.cacheMap);
        CacheItem a = service.getItem("http://h/a.mp3");
        assertEquals("/cache/a.mp3", a.fileName);
        assertTrue(a.downloaded);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertEquals(1234, a.progress);
        assertFalse(service.isCached("http://h/b.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getState("http://h/b.mp3"));

        // A file that is not the current one loads each time it is asked for.
        service.selectFile("other.dat", false);
        AppHost.pump();
        received.clear();
        for (int i = 0; i < 2; i++) {
            context.startService(new Intent(CACHE + "action.LOAD_CACHE", null, context, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
            AppHost.pump();
        }
        // One broadcast per request; a count of 2 shows the second load was not skipped.
        assertEquals(2, received.size());
    }

    @Test
    public void mergeAndDeleteTakesOldFileEntriesAndDropsDuplicateFileAndOldCacheFile() throws IOException {
        File folder = new File(service.cacheMap.getCacheFolder());
        // The cache folder may not exist before any download, so it is created for the two copies.
        folder.mkdirs();
        File oldCopy = new File(folder, "old_x.wav");
        File current = new File(folder, "x.wav");
        Files.write(oldCopy.toPath(), TRACK);
        Files.write(current.toPath(), TRACK);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://h/x.wav", oldCopy.getPath());
        old.setCached("http://h/x.wav", true);
        old.setPath("http://h/y.wav", "/cache/y.wav");
        old.setCached("http://h/y.wav", true);
        // Written into app storage under the same name the loader intent names below.
        AudioCacheSaver.writeFile(context, "Audio50770_cache.dat", old);
        service.cacheMap.setPath("http://h/x.wav", current.getPath());
        service.cacheMap.setCached("http://h/x.wav", true);

        // As the screen starts it for its old per-activity cache file.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "Audio50770_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AppHost.pump();

        assertEquals("Audio50770_cache.dat", first("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(current.getPath(), service.getFilePath("http://h/x.wav"));
        assertEquals("/cache/y.wav", service.getFilePath("http://h/y.wav"));
        assertTrue(service.isCached("http://h/y.wav"));
        assertEquals(oldCopy.getPath(), first("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldCopy.exists());
        assertTrue(current.exists());
        assertFalse(context.getFileStreamPath("Audio50770_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, "Audio50770_cache.dat"));
        assertNull(AudioCacheService.findCacheMap("Audio50770_cache.dat"));
        // Identity check: the registry must still hold the very map the service is using.
        assertTrue(AudioCacheService.findCacheMap("audio_cache.dat") == service.cacheMap);
    }

    @Test
    public void downloadEndingUnderAnotherCacheFileIsWrittenToItsOwnFile() throws IOException {
        String uri = base + "/track.wav";
        // There is no pump between the two calls, so the download is still pending when other.dat
        // becomes current.
        service.startDownload(uri, false, false, null);
        service.selectFile("other.dat", false);
        AppHost.pump();

        assertFalse(service.isCached(uri));
        // Reading audio_cache.dat back from disk shows where the finished download was recorded.
        assertTrue(AudioCacheLoader.readFile(context, "audio_cache.dat").isCached(uri));
        assertEquals(uri, first("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Pumping after the start intent runs the whole download and its broadcasts before the caller
     * checks anything.
     */
    private void download(String uri) {
        context.startService(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        AppHost.pump();
    }

    /**
     * Each handler counts the request, sets the content type and sends 200 with the exact body
     * length. Closing the body stream in the try block ends the exchange.
     */
    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts whose FILE extra equals uri, in arrival order, so
     * another URI's statuses never mix in.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Returns the earliest broadcast with that action and ignores later ones; with none, it fails
     * the test with an AssertionError.
     */
    private Intent first(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }
}
