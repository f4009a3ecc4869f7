/*
 * Drives AudioCacheService through its intents and direct calls against a local HTTP server. The
 * tests then check cache states, files on disk, the autoplay broadcast and that foreground mode
 * has ended. The server sends a small audio response, the same bytes labelled as HTML, and a slow
 * response that stops halfway until the test releases it. Downloads run on other threads, so the
 * tests poll with await until the service reaches the expected CacheState.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.velrorio.ahmed_diraniii.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow response at its halfway point. The cancel test counts it down, and tearDown
     * counts it down again, so the handler thread doesn't wait its full 10 seconds after a test
     * has ended.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * This is volatile because the server's handler thread sets it while the test thread reads it
     * inside await.
     */
    private volatile boolean slowStarted;
    private HttpServer server;
    private String base;
    private ServiceHost host = new ServiceHost();
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage is set first, before the service is created at the end of
        // setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base reads that port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets the blocked slow handler run alongside the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // This sends the same bytes as /a.mp3 but with an HTML content type; the error test
        // expects this download to fail on the type alone.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // The header declares twice the body length, but only the first half is sent before
            // the handler blocks, so the download stays in DOWNLOADING until release is counted
            // down.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.getResponseBody().flush();
            slowStarted = true;
            try {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(AUDIO);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        cache.onDestroy(); // its receivers leave the LocalBroadcastManager that later tests share
        server.stop(0);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), and calls host.settle before each
     * check. The test fails if the condition never holds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            host.settle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getCacheItem(uri).state;
    }

    private void start(String action, String uri, boolean autoplay, PendingIntent play) {
        // Action and extra names are built from the package prefix P; for example, "DOWNLOAD"
        // gives com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", autoplay)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
    }

    private String download(String uri) throws InterruptedException {
        start("DOWNLOAD", uri, false, null);
        await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        // Returns the path looked up by the item's stored fileName, which later checks compare
        // with the file on disk.
        return cache.getCachedPath(cache.getCacheItem(uri).fileName);
    }

    @Test
    public void downloadStoresTheFileThenSendsTheAutoplayIntent() throws Exception {
        String uri = base + "a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", uri, true, play);
        await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);

        File file = new File(cache.getCachedPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(uri));
        // The path looked up by URI and the path looked up by the item's stored fileName must name
        // the same file.
        assertEquals(file.getPath(), cache.getCachedPath(cache.getCacheItem(uri).fileName));
        // The autoplay PendingIntent is a broadcast, so its "play" action appears among the
        // broadcasts the application has sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asking again for a cached file does not bring the download notification back.
        assertTrue(cache.downloadFile(uri));
        // A second request for a URI that is already cached returns true and leaves the item
        // READY, with no new download.
        assertEquals(CacheItem.CacheState.READY, state(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        cache.downloadFile(uri);
        // Both conditions are needed: slowStarted shows the first half has been flushed, and
        // DOWNLOADING shows the service has taken the request.
        await(() -> slowStarted && state(uri) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        host.settle();
        // Releasing the handler after the cancel lets the connection finish, so the test can then
        // check that the cancelled download left no file behind.
        release.countDown();
        await(() -> state(uri) == CacheItem.CacheState.CANCELLED);

        assertFalse(cache.isInCache(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "a.mp3";
        File file = new File(download(uri));
        start("DELETE", uri, false, null);
        // After DELETE, the file is gone and the item goes back to READY instead of staying
        // DOWNLOADED.
        await(() -> !file.exists() && state(uri) == CacheItem.CacheState.READY);
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void savedItemsLoadBackTheSame() throws Exception {
        String done = base + "a.mp3", paused = base + "b.mp3";
        String path = download(done); // before any cache file is chosen: the items must be kept
        // The server never serves b.mp3; its item exists only through these setters, with state
        // PAUSED and progress 42.
        cache.setItemStatus(paused, CacheItem.CacheState.PAUSED);
        cache.setItemProgress(paused, 42);
        cache.switchCurrentFile("test_cache.dat");
        host.settle();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        cache.onDestroy();
        // The map kept under test_cache.dat is set to null before a fresh host and service are
        // made, so the checks below see the items through switchCurrentFile.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        cache.switchCurrentFile("test_cache.dat");
        await(() -> cache.hasItem(done));

        CacheItem item = cache.getCacheItem(done);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        item = cache.getCacheItem(paused);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertFalse(item.downloaded);
        assertEquals(42, item.progress);
    }

    @Test
    public void missingFileOrWebPageEndsInError() throws Exception {
        // The server has no context for missing.mp3, so it answers 404; page.html answers 200 but
        // with an HTML type. Both must end in ERROR and leave no file.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = base + name;
            cache.downloadFile(uri);
            await(() -> state(uri) == CacheItem.CacheState.ERROR);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
