/*
 * Drives the audio cache and ringtone jobs through the real screen classes under Robolectric. A
 * local HttpServer serves track files from src/main/assets and a podcast feed that gains an
 * episode on each fetch. Most tests pass a Job to eachScreen, which builds each screen in turn,
 * settles the ServiceHost so bound services finish their work, runs the job, then destroys the
 * screen and empties the cache directory. Jobs pick menu items by group id from a context menu
 * built the way a row builds it, and await polls the services until a condition holds. setUp makes
 * the host and server, and tearDown ends both after each test.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Download, its cancel and its survival of a restart, delete, download-then-play, set as sound and refresh, through each
 * screen's own menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheJobsTest {
    /**
     * Seventeen screen classes, visited in this order by eachScreen and by the two tests that loop
     * on their own.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audio514600.class, Audio514601.class, Audio514602.class, Audio514603.class, Audio514605.class,
            Audio514606.class, Audio514608.class, Audio514609.class, Audio514610.class, Audio514611.class,
            Audio514612.class, Audio514613.class, Audio514615.class,
            Audio514617.class, Audio514618.class, Audio514619.class, Audio514620.class);

    /**
     * A check run against one open screen and its recycler list; checked exceptions it throws
     * reach the test unwrapped after eachScreen's cleanup.
     */
    private interface Job {
        void run(Activity screen, RecyclerView list) throws Exception;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final: the restart test swaps in a new ServiceHost, and tearDown destroys whichever host
     * is current.
     */
    private ServiceHost host = new ServiceHost();
    /**
     * Counts fetches of /feed/; its value is also the number in the newest episode's title.
     */
    private final AtomicInteger feeds = new AtomicInteger();
    private HttpServer server;
    /** While set, the server holds each track until it opens. */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 5000 ms duration and prepares with no delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        server = DataServer.create();
        // A cached pool lets a held /tracks/ request block its own thread while other requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tracks/", exchange -> {
            // The latch is read once into a local because the test may set hold to null while this
            // request waits, and the await then still uses the latch it started with. The wait
            // gives up after 20 seconds and serves the file anyway.
            CountDownLatch gate = hold;
            try {
                if (gate != null) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The request path maps onto the assets folder relative to the working directory:
            // /tracks/tone_a4.wav reads src/main/assets/tracks/tone_a4.wav.
            byte[] body = Files.readAllBytes(new File("src/main/assets" + exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // The length must be sent before the body is written, and the exchange is closed after
            // writing so the client sees the end of the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each fetch of a feed lists one new episode.
        server.createContext("/feed/", exchange -> {
            // incrementAndGet numbers fetches from 1, so the first fetch lists "Episode 1" and the
            // next "Episode 2"; the refresh test reads the same counter to know which title to
            // expect.
            byte[] body = ("<rss><channel><item><title>Episode " + feeds.incrementAndGet()
                    + "</title><enclosure url=\"http://localhost:8765/tracks/tone_a4.wav\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host.connectScreenBindings();
    }

    @After
    public void tearDown() {
        // The services end first, then the server, which does not wait for running exchanges.
        host.destroyAll();
        server.stop(0);
    }

    private void eachScreen(Job job) throws Exception {
        eachScreen(SCREENS, job);
    }

    /**
     * setup makes each screen created, started, resumed and visible before the host settles and
     * the job runs. An AssertionError or RuntimeException is rethrown with the screen's simple
     * name, as in "Audio514603: java.lang.AssertionError: timed out", and stops the loop at that
     * screen. Cleanup runs in every case.
     */
    private void eachScreen(List<Class<? extends Activity>> screens, Job job) throws Exception {
        for (Class<? extends Activity> type : screens) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            host.settle();
            try {
                job.run(controller.get(), (RecyclerView) controller.get().findViewById(R.id.recycler));
            } catch (AssertionError | RuntimeException e) {
                throw new AssertionError(type.getSimpleName() + ": " + e, e);
            } finally {
                // Stopped, so its receivers leave the shared LocalBroadcastManager.
                controller.pause().stop().destroy();
                // Its downloads leave the disk, so the next screen's download of the same file runs again.
                File[] files = new File(AudioCacheMap.EMPTY.getCacheDirectory()).listFiles();
                // listFiles returns null when the path is not a directory, so the null check
                // covers a screen that cached nothing; only the directory's direct entries are
                // deleted.
                for (int i = 0; files != null && i < files.length; i++) files[i].delete();
            }
        }
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about ten seconds plus settling time. The host is
     * settled before each check so queued service work can change the state being tested, and a
     * condition already true after the first settle returns without sleeping.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            host.settle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The row of the screen's first downloadable (`file`) track. */
    private static int fileTrack(RecyclerView list) {
        // Scans adapter items rather than views and returns the lowest cacheable position.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isCacheable()) return i;
        }
        throw new AssertionError("no file track");
    }

    /** The item of this group in the context menu that the screen builds for the row at index. */
    private static MenuItem rowMenuItem(RecyclerView list, int index, int group) {
        // The row view builds the menu as a long press would, filled by what the screen registered
        // for it, and only the first item of the group is returned.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // index must be on screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    private String download(Activity screen, RecyclerView list, int group) throws Exception {
        // The uri is read from the adapter before the menu action, so the wait below can look it
        // up in the cache service.
        int index = fileTrack(list);
        String uri = ((PlaylistAdapter) list.getAdapter()).getItem(index).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        screen.onContextItemSelected(rowMenuItem(list, index, group));
        // Downloaded, whatever state the screen's cache sync gives it once it plays.
        await(() -> cache.getCacheItem(uri).downloaded && cached(uri).exists());
        return uri;
    }

    private File cached(String uri) {
        return new File(host.service(AudioCacheService.class).getCachedPath(uri));
    }

    @Test
    public void downloadFromTheContextMenuPutsTheFileInTheCache() throws Exception {
        eachScreen((screen, list) -> {
            // Group 12 is the item this test expects to start a download.
            String uri = download(screen, list, 12);
            // The cached bytes must equal the asset the server sent, found by the uri's last path
            // segment: a uri ending in /tracks/x.wav is compared with
            // src/main/assets/tracks/x.wav.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tracks/" + Uri.parse(uri).getLastPathSegment()).toPath()),
                    Files.readAllBytes(cached(uri).toPath()));
        });
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheDownload() throws Exception {
        // The service is looked up once, since the host and its services stay the same for every
        // screen in this test.
        AudioCacheService cache = host.service(AudioCacheService.class);
        eachScreen((screen, list) -> {
            String uri = download(screen, list, 12);
            // The path is taken before the group 19 item removes the download, and the wait then
            // needs both the file gone and the cache entry dropped.
            File file = cached(uri);
            screen.onContextItemSelected(rowMenuItem(list, fileTrack(list), 19));
            await(() -> !file.exists() && !cache.isInCache(uri));
        });
    }

    @Test
    public void aDownloadOutlivesANewCacheServiceAndAReopenedScreen() throws Exception {
        // Loops by hand rather than through eachScreen, so the cache directory is not emptied
        // between the download and the reopen.
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            host.settle();
            String uri = download(screen.get(), (RecyclerView) screen.get().findViewById(R.id.recycler), 12);
            File file = cached(uri);
            screen.pause().stop().destroy();
            // The app is closed: its services end, and no cache map is left in memory.
            host.destroyAll();
            host.settle();
            // With the map cleared, the isInCache wait below can only pass if the new service
            // restores the entry from storage.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            // The new host replaces the field, so tearDown and the lambda below, which reads the
            // field when it runs, use the new services.
            host = new ServiceHost();
            host.connectScreenBindings();
            eachScreen(Collections.singletonList(type), (again, list) -> {
                AudioCacheService cache = host.service(AudioCacheService.class);
                AudioService player = host.service(AudioService.class);
                await(() -> cache.isInCache(uri));
                int index = fileTrack(list);
                // Tapping the row must play the cached copy: the player must reach that uri, and
                // isStreaming must stay false.
                list.findViewHolderForAdapterPosition(index).itemView.performClick();
                await(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
                assertFalse(player.isStreaming());
                // The delete also drops the cache entry, which the file cleanup in eachScreen does
                // not touch.
                again.onContextItemSelected(rowMenuItem(list, index, 19));
                await(() -> !file.exists() && !cache.isInCache(uri));
            });
        }
    }

    @Test
    public void cancelFromTheContextMenuStopsARunningDownload() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        eachScreen((screen, list) -> {
            // The latch holds the server's track response, so the download stays in DOWNLOADING
            // long enough to be cancelled.
            hold = new CountDownLatch(1);
            int index = fileTrack(list);
            String uri = ((PlaylistAdapter) list.getAdapter()).getItem(index).uri;
            screen.onContextItemSelected(rowMenuItem(list, index, 12));
            await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            // Cancel (group 13) is selected and settled before the latch opens; opening it first
            // could let the transfer finish as a download instead of ending CANCELLED.
            screen.onContextItemSelected(rowMenuItem(list, index, 13));
            host.settle();
            hold.countDown();
            // Cleared so that requests made after this point are served at once; each screen makes
            // its own latch.
            hold = null;
            await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.isInCache(uri));
            assertFalse(cached(uri).exists());
        });
    }

    @Test
    public void downloadThenPlayEndsWithTheTrackPlayingFromTheCache() throws Exception {
        AudioService player = host.service(AudioService.class);
        eachScreen((screen, list) -> {
            // Group 11 is chosen here; download still waits until the file is cached, then the
            // wait below needs playback of that uri.
            String uri = download(screen, list, 11);
            // The playlist id must start with the screen's simple name and a slash, such as
            // "Audio514600/", which ties the playing list to this screen.
            String owner = screen.getClass().getSimpleName() + "/";
            await(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri) && player.getPlaylist().id.startsWith(owner));
            assertFalse(player.isStreaming());
        });
    }

    @Test
    public void setAsSoundFromTheContextMenuMakesTheTrackTheDefaultSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        Uri row = Uri.parse("content://media/external/audio/media/7");
        // The permission is granted up front, unlike in the next test, so no permission request
        // stands between the menu item and the service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        eachScreen((screen, list) -> {
            // Groups 1 to 3 map onto types by index: group 2 uses types[1], TYPE_NOTIFICATION.
            for (int group = 1; group <= 3; group++) {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                // The stream catches bytes written to the row, and the default is reset to null so
                // an assertion cannot pass on the previous group's value.
                shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
                RingtoneManager.setActualDefaultRingtoneUri(app, types[group - 1], null);
                screen.onContextItemSelected(rowMenuItem(list, 0, group));
                // The screen must have started SetRingtoneService with the row 0 item and the type
                // for this group.
                Intent set = shadowOf(app).peekNextStartedService();
                assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
                AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
                assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).uri, item.uri);
                assertEquals(types[group - 1], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
                host.settle();
                assertEquals(row.getPath(), RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]).getPath());
                // A non-empty copy shows that bytes were written into the media row.
                assertTrue(copy.size() > 0);
            }
        });
    }

    @Test
    public void aSoundAskedForBeforeARotationIsSetOnceThePermissionIsGranted() throws Exception {
        // Storage write is not granted here, so the first selection must request it. The request
        // code is kept from the old activity and delivered to the recreated one, which must still
        // know which track and type were asked for.
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            host.settle();
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            String uri = ((PlaylistAdapter) list.getAdapter()).getItem(0).uri;
            controller.get().onContextItemSelected(rowMenuItem(list, 0, 1));
            int request = shadowOf(controller.get()).getLastRequestedPermission().requestCode;
            // recreate destroys this activity and builds a new one from its saved state, as a
            // rotation does; controller.get() then returns the new instance.
            controller.recreate();
            host.settle();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            controller.get().onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Intent set = shadowOf(app).peekNextStartedService();
            assertEquals(type.getSimpleName(), SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(type.getSimpleName(), uri, ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
            assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            // Granted permissions belong to the application and outlast the screen, so the
            // permission is denied again and the next screen must ask too.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.settle();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refreshFromTheOptionsMenuExpandsThePodcastAgain() throws Exception {
        eachScreen((screen, list) -> {
            // The resource name comes from the screen class: Audio514600 gives the array
            // Audio514600_track_types. Screens with no podcast track return early and pass.
            String name = screen.getClass().getSimpleName() + "_track_types";
            String[] types = screen.getResources().getStringArray(screen.getResources().getIdentifier(name, "array", screen.getPackageName()));
            if (!Arrays.asList(types).contains("podcast")) return;
            int fetched = feeds.get();
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            host.settle();
            // One refresh must fetch the feed exactly once: with 2 fetches before, the count must
            // be 3 and a row titled "Episode 3" must be shown.
            assertEquals(fetched + 1, feeds.get());
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            boolean shown = false;
            for (int i = 0; i < adapter.getItemCount(); i++) shown |= ("Episode " + feeds.get()).equals(adapter.getItem(i).title);
            assertTrue(shown);
        });
    }
}
