/*
 * Plays a three-track playlist through AudioService's intents and records each state the service
 * broadcasts, with Robolectric's ShadowMediaPlayer behind the player. The tests check the order of
 * the Preparing, Playing and Paused states and the track chosen by index and repeat mode. They
 * also check the error for a wrong index, and a play request that waits until its playlist has
 * been loaded.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final ServiceHost host = new ServiceHost();
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a 5000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // Adding the default category lets the filter also match broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // Error broadcasts have no state extra, so they are recorded as "ERROR"; the tests
                // compare the expected lists against this order.
                heard.add(state != null ? state : "ERROR");
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.folder = "tracks";
        builder.ownerClassName = "com.velrorio.ahmed_diraniii.Audio514601";
        // There are three tracks, one of each type: index 0 is an asset, index 1 a file with an
        // http URI, and index 2 a stream. Their titles A, B and C are what getNowPlayingText
        // returns.
        playlist = builder.addTracks(new String[] {"tone_a4.wav", "http://localhost:9/b.mp3", "http://localhost:9/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
        service = host.service(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // host.settle is called after each request, before the tests read heard or the player.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.settle();
    }

    @Test
    public void playOfAnIndexPlaysThatTrackAndShowsTheOwnerScreenInTheNotification() {
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertEquals(Uri.parse("http://localhost:9/b.mp3"), shadowOf(service.player).getSourceUri());
        assertTrue(service.isStreaming());
        // The foreground notification's content intent must open the playlist's owner screen with
        // fromNotification set.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.velrorio.ahmed_diraniii.Audio514601", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesNextPreviousAndStop() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PAUSE, 0);
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), heard);
        send(AudioService.ACTION_NEXT, 0);
        assertEquals("B", service.getNowPlayingText());
        send(AudioService.ACTION_PREVIOUS, 0);
        assertEquals("A", service.getNowPlayingText());
        assertTrue(service.isPlaying() && !service.isStreaming());
        send(AudioService.ACTION_STOP, 0);
        // Stopping also drops the player, so player is null afterwards.
        assertTrue(service.isStopped() && service.player == null);
    }

    /**
     * Starts the track, fires the player's completion callback, and returns the index now playing,
     * or -1 when playback has stopped.
     */
    private int endOfTrack(int index, Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(AudioService.ACTION_PLAY, index);
        shadowOf(service.player).invokeCompletionListener();
        host.settle();
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Worked cases on the three tracks: OFF moves from 0 to 1; OFF at the last track, 2, stops
        // playback; ONE_TRACK replays 2; ALL_TRACKS wraps from 2 to 0.
        assertEquals(1, endOfTrack(0, Playlist.RepeatMode.OFF));
        assertEquals(-1, endOfTrack(2, Playlist.RepeatMode.OFF));
        assertEquals(2, endOfTrack(2, Playlist.RepeatMode.ONE_TRACK));
        assertEquals(0, endOfTrack(2, Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void wrongIndexReportsAnError() {
        // Index 3 is one past the last of the three tracks, so only a single error broadcast is
        // expected, with no Preparing state.
        send(AudioService.ACTION_PLAY, 3);
        assertEquals(Arrays.asList("ERROR"), heard);
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistFirst() {
        // With no playlist set, the play request carries the playlist id and a load PendingIntent
        // along with track index 2.
        service.setPlaylist(null);
        Intent load = new Intent("load", null, app, AudioService.class);
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, "list")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        // The service stays stopped until onPlaylistLoaded hands it the playlist, and then it
        // plays the requested index 2, which is track C.
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(playlist);
        host.settle();
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
