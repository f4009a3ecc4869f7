package com.velrorio.ahmed_diraniii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): starts the app's launcher from the manifest, opens the screen
 * named by -Dscreen (its title or class name), runs the services it starts, and saves what is shown as a PNG (-Dpng).
 * mvn test -Dtest=StartApp -Dscreen="Morning Tones" -Dpng=target/start.png
 * The screens' remote entries (http://localhost:8765/) are served on loopback while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = serve(context);
        // The screens bind AudioService and AudioCacheService in onStart: the host connects those bindings, as the
        // system would.
        ServiceHost host = new ServiceHost();
        host.connectScreenBindings();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = start(launch);
        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            Activity launcher = shown;
            for (int i = 0; i < list.getCount() && shown == launcher; i++) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                if (screen.equals(list.getItemAtPosition(i)) || intent.getComponent().getClassName().endsWith("." + screen)) {
                    shown = start(intent);
                }
            }
            if (shown == launcher) {
                throw new IllegalArgumentException("No screen named " + screen);
            }
        }
        // Runs what the screen started (its playlist manager's LOAD or EXPAND), as the system would.
        host.settle();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Showing " + shown.getClass().getName() + " (" + shown.getTitle() + "), saved " + png);
        server.stop(0);
    }

    /**
     * Serves what the screens' arrays name on localhost:8765: tracks/NAME (the asset of that name), live/SCREEN (a
     * stream of one asset track, with its ShoutCast status page /7.html) and feed/SCREEN.xml (a podcast feed of two
     * asset tracks).
     */
    private static HttpServer serve(final Context context) throws Exception {
        HttpServer server = DataServer.create();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/7.html")) {
                body = "<html><body>1,1,3,100,1,128,Live tone</body></html>".getBytes("UTF-8");
            } else if (path.startsWith("/feed/")) {
                body = ("<rss><channel><title>Tones</title>"
                        + "<item><title>A4</title><enclosure url=\"http://localhost:8765/tracks/tone_a4.wav\"/></item>"
                        + "<item><title>Beeps</title><enclosure url=\"http://localhost:8765/tracks/beeps.wav\"/></item>"
                        + "</channel></rss>").getBytes("UTF-8");
            } else {
                String name = path.startsWith("/tracks/") ? path.substring(8) : "tone_c5.wav";
                try (InputStream in = context.getAssets().open("tracks/" + name)) {
                    body = new byte[in.available()];
                    new java.io.DataInputStream(in).readFully(body);
                } catch (java.io.IOException e) {
                    body = null;
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
