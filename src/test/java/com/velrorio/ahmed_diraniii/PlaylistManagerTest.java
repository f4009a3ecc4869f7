/*
 * Runs Audio514600_PlaylistManager through its EXPAND, SAVE, LOAD and CANCEL actions and checks
 * the broadcasts it sends. A local server provides an RSS feed, and the FeedManager subclass
 * supplies the track arrays that EXPAND reads by resource id. Each test starts from a placeholder
 * playlist set in setUp. The saved JSON file is rewritten by hand to reach the stale and malformed
 * load cases.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This is the prefix of this manager's actions and broadcasts; the extras use the shorter
     * prefix X.
     */
    private static final String P = "com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.";
    private static final String X = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.";
    private static final String FILE = "Audio514600_playlist.json";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;

    /** The manager, with the screen's four track arrays standing in for its resources. */
    public static class FeedManager extends Audio514600_PlaylistManager {
        /**
         * This is static because the framework creates the service instance, so the test sets the
         * arrays before starting it.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Resource ids 1 to 4 map to arrays[0] to arrays[3], in the order expand
                    // passes them: files, titles, descriptions, track types.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers for every broadcast the manager sends here, so a test can check both the
        // action and how many broadcasts arrived.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items, and the middle one has no enclosure; the expand test
            // expects that item to be left out. The URLs in the body use the server's port as read
            // when the handler runs.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>Ep 1</title><description>First</description><enclosure url=\"" + url("/1.mp3") + "\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"" + url("/2.mp3") + "\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A placeholder playlist whose id and owner the tests expect to get back after a load.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
        placeholder.id = "Audio514600/playlist";
        placeholder.ownerClassName = "com.velrorio.ahmed_diraniii.Audio514600";
        Audio514600_PlaylistManager.setCurrentPlaylist(placeholder.build());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent send(String action) {
        received.clear();
        app.startService(new Intent(P + "action." + action, null, app, Audio514600_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE));
        host.settle();
        // Returns the last broadcast sent for this request; received is cleared first, so earlier
        // broadcasts don't count.
        return received.get(received.size() - 1);
    }

    private Intent expand(String feed) {
        // There are two entries: a podcast whose file is the feed URL, and the asset intro.mp3.
        // They are expanded and saved after expanding, and the first broadcast is returned.
        FeedManager.arrays = new String[][] {{url(feed), "intro.mp3"}, {"Feed", "Intro"}, {"", "Hello"}, {"podcast", "asset"}};
        Intent intent = new Intent(P + "action.EXPAND", null, app, FeedManager.class).putExtra(X + "FILENAME", FILE)
                .putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        received.clear();
        app.startService(intent);
        host.settle();
        return received.get(0);
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsItBack() {
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", expand("/feed.xml").getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audio514600_PlaylistManager.getCurrentPlaylist();
        // Worked count: the feed's two episodes that have enclosures, plus the asset, give 3
        // tracks, so index 1 is /2.mp3 and index 2 is intro.mp3.
        assertEquals(3, expanded.size());
        assertEquals("com.velrorio.ahmed_diraniii.Audio514600", expanded.ownerClassName);
        assertEquals(url("/2.mp3"), expanded.getUri(1));
        assertEquals("intro.mp3", expanded.getUri(2));
        // Clearing the current playlist makes the LOAD below depend on the saved file.
        Audio514600_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = send("LOAD");
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio514600/playlist", loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist back = Audio514600_PlaylistManager.getCurrentPlaylist();
        assertEquals("Ep 1", back.getItem(0).title);
        assertEquals("First", back.getItem(0).description);
        assertEquals(url("/2.mp3"), back.getUri(1));
        // The track type survives the save and load: the intro entry comes back as ASSET.
        assertEquals(AudioItem.TrackType.ASSET, back.getItem(2).type);
    }

    @Test
    public void expandOfAMissingFeedIsAnError() {
        // The server has no context for /missing.xml, so it answers 404 and EXPAND ends in
        // ERROR_EXPANDING.
        Intent error = expand("/missing.xml");
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
    }

    @Test
    public void aCancelledExpandIsReportedOnceAsCancelled() {
        // CANCEL is sent before EXPAND. The expand that follows must produce a single ERROR
        // broadcast with CANCELLED_EXPANDING, and no EXPANDED or SAVED broadcast.
        app.startService(new Intent(P + "action.CANCEL", null, app, FeedManager.class));
        Intent error = expand("/feed.xml");
        assertEquals(1, received.size());
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
    }

    @Test
    public void aStalePlaylistIsNotLoaded() throws Exception {
        send("SAVE");
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved timestamp is moved 90000000 ms into the past, far enough that LOAD reports
        // STALE instead of loading the playlist.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        Intent notLoaded = send("LOAD");
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(X + "STATUS"));
    }

    @Test
    public void aMalformedFileIsNotLoadedAndEndsTheLoad() throws Exception {
        // A lone "{" is not valid JSON.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{".getBytes("UTF-8"));
        Intent notLoaded = send("LOAD");
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(X + "STATUS"));
        // The failed load must also end the loading state: isLoading is false afterwards.
        assertFalse(Audio514600_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelTurnsTheNextLoadIntoCancelledLoading() {
        send("SAVE");
        // The CANCEL comes after a save, so the next LOAD finds a file but still ends in
        // CANCELLED_LOADING.
        app.startService(new Intent(P + "action.CANCEL", null, app, Audio514600_PlaylistManager.class));
        Intent error = send("LOAD");
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(X + "STATUS"));
    }
}
