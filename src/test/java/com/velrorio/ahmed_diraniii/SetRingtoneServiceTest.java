package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The media store: takes an audio row and tells its type. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns no cursor for any query.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host and an empty heard
     * list.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts that carry it still be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the action of each matching broadcast in arrival order, so the tests can assert
        // both which broadcasts were sent and how many.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // Broadcasts from the service reach this receiver only after setSound's settle(), which
        // runs the service.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private void setSound(String file, String type) {
        // A single-track playlist: the file or URL, the title "T", an empty third field and the
        // track kind. Item 0 is the only track.
        AudioItem item = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] {file}, new String[] {"T"}, new String[] {""}, new String[] {type}).build().getItem(0);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "tracks")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        // Runs the start intent on the service and lets its worker threads and broadcasts finish
        // before the assertions.
        host.settle();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() {
        Uri row = Uri.parse("content://media/external/audio/media/7");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
        setSound("tone_a4.wav", "asset");
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), heard);
        // Counts the bytes the service wrote into the row's stream; the expected amount is checked
        // exactly.
        assertEquals(3244, copy.size());
        // Only paths are compared, so a difference in authority form does not matter.
        assertEquals(row.getPath(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getPath());
    }

    @Test
    public void aDownloadedFileIsCopiedFromTheCache() throws Exception {
        // Writes five bytes at the path the cache map gives for this URL, so the service can find
        // the file without reaching port 9.
        File cached = new File(AudioCacheMap.EMPTY.generatePath("http://localhost:9/song.wav"));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3, 4, 5});
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/7"), copy);
        setSound("http://localhost:9/song.wav", "file");
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), heard);
        // Five bytes match what was written into the cache file, so the copy came from the cache.
        assertEquals(5, copy.size());
    }

    @Test
    public void aLiveStreamIsRefused() {
        setSound("http://localhost:9/live", "stream");
        // A stream-kind track yields only the error broadcast and no ringtone-set broadcast.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), heard);
    }
}
