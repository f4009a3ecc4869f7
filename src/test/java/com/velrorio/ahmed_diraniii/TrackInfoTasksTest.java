/*
 * Tests three AsyncTasks that report track details. MetadataFetchTask reads a ShoutCast /7.html
 * status page from a loopback HTTP server. AssetInfoTask and StreamInfoTask read tags through
 * MediaMetadataRetriever, whose Robolectric shadow answers from the addMetadata and addException
 * tables. The callbacks append whatever they receive to heard, and finish() waits for the
 * background work and then runs the main looper so that the results are delivered.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set only by serve(); stopServer stops it after each test.
     */
    private HttpServer server;
    private final List<Object> heard = new ArrayList<>();

    private final MetadataFetchTask.Callback metadataCallback = new MetadataFetchTask.Callback() {
        @Override public void onMetadata(TrackMetadata metadata) { heard.add(metadata); }
        @Override public void onError(String uri, int code) { heard.add(uri + " " + code); }
    };
    private final TrackInfoCallback infoCallback = info -> heard.add(info);

    /** Serves the page as a ShoutCast server's /7.html on loopback; returns a stream uri on that server. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port; it is read back from getAddress() when the uri
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html has a handler; the tests expect the task to derive the status page's
        // address from this host and port.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        // Null when the test never served a page.
        if (server != null) server.stop(0);
    }

    /** Waits for the background part, then runs onPostExecute on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground has returned; onPostExecute is only posted to the main
        // looper at that point.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheSevenValues() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
        // The body splits on commas: 3 current listeners, status 1, peak 9, max 100, unique 5,
        // bitrate 128. Everything after the sixth comma is the title, including its own comma.
        task.execute(serve("<html><body>3,1,9,100,5,128,Artist - Song, Live</body></html>"));
        finish(task);

        assertEquals(1, heard.size());
        TrackMetadata m = (TrackMetadata) heard.get(0);
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(9, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Live", m.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesErrorMinusOneThenEmpty() throws Exception {
        String uri = serve("<html><body>It works!</body></html>");
        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
        task.execute(uri);
        finish(task);

        // The error comes first, with code -1.
        assertEquals(uri + " -1", heard.get(0));
        // assertSame requires the very instance that TrackMetadata.empty() returns, not merely an
        // equal one.
        assertSame(TrackMetadata.empty(), heard.get(1));
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Describes 32 bytes starting at offset 16 of the 64-byte file.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Built from the same descriptor, offset and length, so the shadow's metadata is keyed on
        // what the task's setDataSource call will use.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetInfoTask task = new AssetInfoTask(infoCallback);
        task.execute(afd);
        finish(task);

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void failedReadGivesNull() throws Exception {
        String uri = "http://localhost:9/none.mp3";
        // Keyed on the uri with an empty header map, so setting that data source throws and port 9
        // is never contacted.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        StreamInfoTask task = new StreamInfoTask(infoCallback);
        task.execute(uri);
        finish(task);

        assertEquals(1, heard.size());
        // The failure reaches the callback as a single null, not as an exception.
        assertNull(heard.get(0));
    }
}
