package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tapOnTheFirstTrackPlaysItFromTheScreensPlaylist() throws Exception {
        // 618's podcast entry is expanded from its feed (port 8765, as in the data) before the screen shows any track.
        HttpServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
            } catch (BindException e) {
                if (tries == 100) throw e;
                Thread.sleep(300);
            }
        }
        server.createContext("/feed/", exchange -> {
            byte[] body = "<rss><channel><item><title>Ep</title><enclosure url=\"http://localhost:8765/ep.wav\"/></item></channel></rss>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (Class<? extends Activity> type : Arrays.asList(Audio514612.class, Audio514613.class, Audio514615.class,
                    Audio514617.class, Audio514618.class, Audio514619.class, Audio514620.class)) {
                ServiceHost host = new ServiceHost();
                host.connect(new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, app, AudioService.class));
                Activity screen = Robolectric.buildActivity(type).setup().get();
                host.settle();
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                Intent play = shadowOf(app).getNextStartedService();
                assertEquals(type.getName(), AudioService.ACTION_PLAY, play.getAction());
                assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
                Playlist playing = host.service(AudioService.class).getPlaylist();
                assertEquals(type.getSimpleName(), playing.id.split("/")[0]);
                int titles = screen.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", screen.getPackageName());
                assertEquals(screen.getResources().getStringArray(titles)[0], playing.getItem(0).title);
            }
        } finally {
            server.stop(0);
        }
    }
}
