/*
 * Checks how Playlist moves its current index under each repeat mode and under shuffle, that an
 * AudioItem keeps its fields through a Parcel, and that PlaylistAdapter renders rows, marks the
 * playing one and reports clicks. JUnit builds a new instance for each test, so each test gets a
 * fresh three-track playlist from the field initialiser, and modes set in one test do not leak
 * into another.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The arrays are read by position, so track 2 gets "c.mp3", title "C" and type "stream"; the
     * parcel test relies on that type being a live stream.
     */
    private final Playlist playlist = new Playlist.PlaylistBuilder("id", "title")
            .addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                    new String[] {"", "", ""}, new String[] {"asset", "file", "stream"})
            .build();

    @Test
    public void repeatOffStopsAtTheEnds() {
        // A manual next on a new playlist must return true and land on track 0; at the last track
        // an END_OF_TRACK next must return false and stay at 2, and previous at 0 must not wrap.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsOnlyAtTheEndOfATrack() {
        // Repeat-one replays only on END_OF_TRACK: from track 1 that next keeps index 1, while a
        // MANUAL next still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        // With ALL_TRACKS, next from the last track (2) wraps to 0, and previous from 0 wraps back
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // shuffle() is called after track 1 is chosen, and the shuffled order must start there.
        // The set starts with 1, each later next must add an unseen index, and with repeat off
        // next must return false once all 3 are visited. Two previous calls from the third track
        // then walk back to 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The artist is set on the item taken from the playlist, so the copy must carry a field
        // that the builder never filled.
        AudioItem item = playlist.getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing leaves the parcel's position at the end, so it is rewound to 0 before the read.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("C", copy.title);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void rowsShowTheTracksMarkThePlayingOneAndPassClicks() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> clicks = new ArrayList<Integer>();
        // Track 1 is current and the state is Playing, so its row must show the state view while
        // track 0's is GONE.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // clicks::add is the click callback, and the assertion expects it to receive the adapter
        // position 1.
        list.setAdapter(new PlaylistAdapter(context, clicks::add, null, playlist, R.layout.audio_list_row_audio514600));
        // A RecyclerView creates rows only once measured and laid out; an exact 480 by 800 size
        // leaves room for the rows, and with no scrolling child 1 is the row at position 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(1);
        assertEquals("B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        row.performClick();
        assertEquals(Arrays.asList(1), clicks);
    }
}
