/*
 * Checks that the player controls on each screen reach AudioService and show up back on the
 * screen: transport buttons, the row context menu, shuffle and repeat options with their
 * indicators, the track info dialog and sharing. eachScreen gives each screen its own ServiceHost,
 * starts track 0 by tapping its row, confirms an ACTION_PLAY intent was started, then runs the Job
 * with the live service. A local HttpServer answers feed and ShoutCast status requests for the
 * whole run. Failures are gathered per screen and reported together at the end.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player's jobs on every screen, each started while the screen plays its track 0. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlayerJobsTest {
    /**
     * Read for the service intents that each screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A check run once per screen after track 0 is playing, given that screen's own service and
     * host.
     */
    private interface Job {
        void check(Activity screen, AudioService service, ServiceHost host) throws Exception;
    }

    @Test
    public void pauseStopNextAndPreviousReachTheService() throws Exception {
        // Each action is checked twice: settle asserts that the screen sent the intended intent,
        // and the next assertion reads the service's resulting state. Next from track 0 gives 1,
        // and previous returns to 0 while playback continues.
        eachScreen((screen, service, host) -> {
            screen.findViewById(R.id.next).performClick();
            settle(host, AudioService.ACTION_NEXT);
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.prev).performClick();
            settle(host, AudioService.ACTION_PREVIOUS);
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
            screen.findViewById(R.id.pause).performClick();
            settle(host, AudioService.ACTION_PAUSE);
            assertTrue(service.isPaused());
            // Stop is an options menu item here, not a button.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            settle(host, AudioService.ACTION_STOP);
            assertTrue(service.isStopped());
        });
    }

    @Test
    public void rowMenuPausesStopsAndStartsOverThePlayingTrack() throws Exception {
        eachScreen((screen, service, host) -> {
            // Track 0 is playing, so group 14 must be missing from its menu; after group 16 pauses
            // it, group 16 must in turn be missing.
            assertEquals(null, rowMenuItem(screen, 0, 14));
            screen.onContextItemSelected(rowMenuItem(screen, 0, 16));
            settle(host, AudioService.ACTION_PAUSE);
            assertTrue(service.isPaused());
            assertEquals(null, rowMenuItem(screen, 0, 16));
            // 3000 ms lies within the 5000 ms duration every source reports; group 18 must then
            // bring the position back to 0, checked after a plain settle with no intent check.
            service.seekTo(3000);
            host.settle();
            screen.onContextItemSelected(rowMenuItem(screen, 0, 18));
            host.settle();
            assertEquals(0, service.getCurrentPosition());
            screen.onContextItemSelected(rowMenuItem(screen, 0, 17));
            settle(host, AudioService.ACTION_STOP);
            assertTrue(service.isStopped());
            // From stopped, group 14 must be offered again and must send ACTION_PLAY.
            screen.onContextItemSelected(rowMenuItem(screen, 0, 14));
            settle(host, AudioService.ACTION_PLAY);
            assertTrue(service.isPlaying());
        });
    }

    @Test
    public void shuffleAndRepeatModesReachThePlaylistAndTheIndicators() throws Exception {
        eachScreen((screen, service, host) -> {
            ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            // The assertions follow the menu calls with no settle, so the modes must reach the
            // bound service during the calls.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            // getCreatedFromResId tells which drawable resource the repeat indicator was given.
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The shuffle indicator is compared by color filter: the filter with shuffle on must
            // differ from the one after turning it off.
            ColorFilter on = shuffle.getColorFilter();
            // Turning shuffle off here leaves it restored already, so only repeat is changed again
            // at the end.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertNotEquals(on, shuffle.getColorFilter());
            // The modes are kept in preferences that all screens share: back to the defaults.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        });
    }

    @Test
    public void trackInfoShowsAnAssetsTextsAndALiveStreamsShoutCastValues() throws Exception {
        eachScreen((screen, service, host) -> {
            // Track 0's title and description must match the screen's own string arrays, read
            // through the array helper.
            Dialog dialog = trackInfo(screen, host, 0);
            assertEquals(array(screen, "titles")[0], text(dialog, R.id.title_text));
            assertEquals(array(screen, "descriptions")[0], text(dialog, R.id.description_text));
            dialog.dismiss();
            // Android prepares a managed dialog at each showDialog, Robolectric only when it makes it: made anew.
            screen.removeDialog(shadowOf(screen).getLastShownDialogId());
            // The last track is expected to be a live stream: a title ending in "Live tone" and
            // the listener line can only come from the /7.html body that serve returns.
            dialog = trackInfo(screen, host, service.getPlaylist().size() - 1);
            String title = text(dialog, R.id.title_text), shoutCast = text(dialog, R.id.shoutcast_text);
            assertTrue(title, title.endsWith("Live tone"));
            assertTrue(shoutCast, shoutCast.contains("Listeners: 3 (5 unique)"));
            dialog.dismiss();
        });
    }

    @Test
    public void shareNamesThePlayingTrack() throws Exception {
        eachScreen((screen, service, host) -> {
            // getNextStartedActivity takes the intent the screen launched; its text must be the
            // listening_to string filled with track 0's title.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(screen.getString(R.string.listening_to, array(screen, "titles")[0]),
                    sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    /**
     * Opens each screen with AudioService bound and localhost:8765 serving feeds and the ShoutCast page, taps track 0,
     * runs the job and closes the screen; fails at the end with every screen's failure.
     */
    private void eachScreen(Job job) throws Exception {
        // Every source reports 5000 ms and prepares at once, and a single server serves all
        // screens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        HttpServer server = serve();
        List<String> failures = new ArrayList<>();
        try {
            for (Class<? extends Activity> type : Arrays.asList(
                    Audio514600.class, Audio514601.class, Audio514602.class, Audio514603.class, Audio514605.class,
                    Audio514606.class, Audio514608.class, Audio514609.class, Audio514610.class, Audio514611.class,
                    Audio514612.class, Audio514613.class, Audio514615.class,
                    Audio514617.class, Audio514618.class, Audio514619.class, Audio514620.class)) {
                // A fresh ServiceHost per screen keeps one screen's service state from carrying
                // into the next; shared preferences still carry over, which is why jobs restore
                // modes.
                ServiceHost host = new ServiceHost();
                host.connectScreenBindings();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                try {
                    host.settle();
                    // Tapping row 0 must start playback: settle checks that the started intent is
                    // ACTION_PLAY before the job runs.
                    row(controller.get(), 0).performClick();
                    settle(host, AudioService.ACTION_PLAY);
                    job.check(controller.get(), host.service(AudioService.class), host);
                } catch (AssertionError | RuntimeException e) {
                    // A failure is recorded, as in "Audio514601: java.lang.AssertionError: ...",
                    // and the loop goes on; a checked exception is not caught and ends the run
                    // once the finally blocks close the screen, host and server.
                    failures.add(type.getSimpleName() + ": " + e);
                } finally {
                    controller.pause().stop().destroy();
                    host.destroyAll();
                }
            }
        } finally {
            server.stop(0);
        }
        // Comparing with "" makes the assertion message list every failing screen, one per line;
        // with no failures the joined string is "" and the test passes.
        assertEquals("", String.join("\n", failures));
    }

    /** The screen handed the service this action; the service runs it. */
    private void settle(ServiceHost host, String action) {
        // peek leaves the intent queued; when no service was started, null is compared with the
        // expected action, so the message names the action that never came.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(action, sent == null ? null : sent.getAction());
        host.settle();
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling the main looper for 100 ms lets the list lay out the row, so a
        // holder exists even for the last track; findViewHolderForAdapterPosition returns null for
        // a row that is not laid out.
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The item of this group in the row's context menu, or null when the menu has none. */
    private static MenuItem rowMenuItem(Activity screen, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returning null rather than throwing lets tests assert that a group is absent, as the row
        // menu test does.
        return null;
    }

    /** Picks the track info item of the row's context menu and waits for the info dialog. */
    private static Dialog trackInfo(Activity screen, ServiceHost host, int index) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by title rather than group; the loop does not stop, so every item
            // with that title is selected.
            if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        // Up to 500 tries, 20 ms apart, settling the host each time; a dialog counts only once it
        // is showing and holds R.id.title_text, which rules out other dialogs.
        for (int tries = 0; tries < 500; tries++) {
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog for track " + index);
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is missing from the dialog or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String[] array(Activity screen, String name) {
        // Builds names like Audio514600_track_titles; getIdentifier returns 0 for an unknown name,
        // and getStringArray(0) then throws Resources.NotFoundException.
        String type = screen.getClass().getSimpleName();
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(type + "_track_" + name, "array", screen.getPackageName()));
    }

    /** localhost:8765 (as in the data): the podcast feeds, each with one episode, and the ShoutCast status page. */
    private static HttpServer serve() throws Exception {
        HttpServer server = DataServer.create();
        // One context at "/" answers every path: "/7.html" gets the status body, and any other
        // path gets the one-episode feed.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>3,1,9,100,5,128,Live tone</body></html>"
                    : "<rss><channel><item><title>Ep</title><enclosure url=\"http://localhost:8765/ep.wav\"/></item></channel></rss>")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
