/*
 * Runs each of the seventeen screen activities in SCREENS under Robolectric and checks three
 * behaviours: a tap on the first track starts AudioService with that screen's playlist, stopping a
 * screen drops both of its service bindings, and an auto-played launch track is not played again
 * after recreation. Each pass builds a fresh ServiceHost and connects the screen bindings before
 * building the activity, because the screens bind in onStart. Each pass also tears down the
 * activity and then the host's services, so that no receiver is left on the shared
 * LocalBroadcastManager for the next screen.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each class's simple name is also the prefix of its resource arrays and the first segment of
     * its playlist id, as the first test checks.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audio514600.class, Audio514601.class, Audio514602.class, Audio514603.class, Audio514605.class,
            Audio514606.class, Audio514608.class, Audio514609.class, Audio514610.class, Audio514611.class,
            Audio514612.class, Audio514613.class, Audio514615.class,
            Audio514617.class, Audio514618.class, Audio514619.class, Audio514620.class);

    /** A podcast entry (603, 610, 618) is expanded from its feed (port 8765, as in the data) into the episode it lists. */
    private static HttpServer feedServer() throws Exception {
        HttpServer server = DataServer.create();
        // The context is added before start(), so the feed is already served when a screen's
        // podcast entry is expanded.
        server.createContext("/feed/", exchange -> {
            // A one-item feed whose enclosure URL is the one the first test looks for in the
            // expanded playlist.
            byte[] body = "<rss><channel><item><title>Ep</title><enclosure url=\"http://localhost:8765/ep.wav\"/></item></channel></rss>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void tapOnTheFirstTrackPlaysItFromTheScreensPlaylist() throws Exception {
        HttpServer server = feedServer();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (Class<? extends Activity> type : SCREENS) {
                ServiceHost host = new ServiceHost();
                host.connectScreenBindings();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                Activity screen = controller.get();
                host.settle();
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                // Needs the holder at position 0 to be laid out already, which setup() and
                // settle() ensure; otherwise this is null.
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                // settle() has already drained the intents started during launch, so the next one
                // is the intent this click started.
                Intent play = shadowOf(app).getNextStartedService();
                assertEquals(type.getName(), AudioService.ACTION_PLAY, play.getAction());
                assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
                Playlist playing = host.service(AudioService.class).getPlaylist();
                // Only the part of the id before the first slash is compared, for example
                // "Audio514600" for Audio514600.
                assertEquals(type.getSimpleName(), playing.id.split("/")[0]);
                // getIdentifier returns 0 when no such array exists, and getStringArray would then
                // fail the test.
                int titles = screen.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", screen.getPackageName());
                assertEquals(screen.getResources().getStringArray(titles)[0], playing.getItem(0).title);
                int types = screen.getResources().getIdentifier(type.getSimpleName() + "_track_types", "array", screen.getPackageName());
                // Only screens that list a podcast entry are expected to contain the feed's
                // episode.
                if (Arrays.asList(screen.getResources().getStringArray(types)).contains("podcast")) {
                    assertTrue(type.getName(), playing.indexOfUri("http://localhost:8765/ep.wav") >= 0);
                }
                // Stopped, so its receivers leave the shared LocalBroadcastManager before the next test.
                controller.pause().stop().destroy();
                host.destroyAll();
            }
        } finally {
            // In finally, so the port is freed even when an assertion fails for some screen.
            server.stop(0);
        }
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectHoldsNoBinding() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> type : SCREENS) {
            ServiceHost host = new ServiceHost();
            host.connectScreenBindings();
            // A snapshot taken before the screen exists, so that removeAll leaves only the
            // connections this screen made.
            List<ServiceConnection> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
            // create().start() without settle(), so the bindings are made but not yet delivered
            // when the screen stops.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
            List<ServiceConnection> screens = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
            screens.removeAll(before);
            // Exactly two: the offline cache's binding and the player's.
            assertEquals(type.getName(), 2, screens.size());
            controller.stop();
            // After stop, none of the screen's connections may still be bound.
            assertTrue(type.getName(), Collections.disjoint(screens, shadowOf(app).getBoundServiceConnections()));
            controller.restart();
            assertTrue(type.getName(), shadowOf(app).getBoundServiceConnections().containsAll(screens));
            host.settle();
            // The activity was never resumed, so it goes straight to stop and destroy.
            controller.stop().destroy();
            host.destroyAll();
        }
    }

    @Test
    public void anAutoPlayTrackFromTheLaunchPlaysOnceNotAgainAfterARotation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every source gets a 5000 ms duration and no preparation delay, so the auto-played track
        // is prepared and playing once settle() returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        HttpServer server = feedServer();
        try {
            for (Class<? extends Activity> type : SCREENS) {
                ServiceHost host = new ServiceHost();
                host.connectScreenBindings();
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 0)).setup();
                host.settle();
                AudioService service = host.service(AudioService.class);
                assertTrue(type.getName(), service.isPlaying());
                // Stops playback through the service's own action. If the recreated screen started
                // the track again, the check after recreate() would see the service playing.
                app.startService(new Intent(AudioService.ACTION_STOP, null, app, AudioService.class));
                host.settle();
                controller.recreate();
                host.settle();
                assertTrue(type.getName(), service.isStopped());
                controller.pause().stop().destroy();
                host.destroyAll();
            }
        } finally {
            server.stop(0);
        }
    }
}
