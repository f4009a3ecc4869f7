/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the track, folder and
 * sound type from the extras, copies the audio into a new media store audio entry in the folder
 * that fits the type, and makes that entry the default sound of that type. Live-stream tracks and
 * any IOException or RuntimeException end in the ERROR broadcast, success in RINGTONE_SET. Both
 * outcomes also show a toast posted to the main thread.
 */
package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, the cache's downloaded copy, or else the remote file) to shared storage, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound. Replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.velrorio.ahmed_diraniii.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null && !item.type.isLiveStream()) {
            try {
                done = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            }
            catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        // A local broadcast with the default category, seen only by receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        final String message = getString(done ? R.string.sound_set : R.string.unable_to_set_sound);
        // A toast needs a Looper thread, which the worker thread lacks, so it is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Example: bell.MP3 gives the extension mp3 and audio/mpeg; a name without a dot makes
        // lastIndexOf -1, so the whole name is looked up, and an unknown type falls back to
        // audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the media store places the file by RELATIVE_PATH; earlier versions take an
        // absolute DATA path, so the folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // No entry was created, so there is nothing to clean up.
        if (uri == null) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            // Source order: the bundled asset, under the folder when one is given; then the
            // cache's downloaded copy if its file exists; else the remote URL.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            }
            else if (new File(AudioCacheMap.EMPTY.generatePath(item.uri)).exists()) {
                in = new FileInputStream(AudioCacheMap.EMPTY.generatePath(item.uri));
            }
            else {
                in = new URL(item.uri).openStream();
            }
            out = resolver.openOutputStream(uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            copied = true;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            finally {
                // Runs even if closing throws, so a failed copy removes the inserted entry instead
                // of leaving an empty sound behind.
                if (!copied) {
                    resolver.delete(uri, null, null);
                }
            }
        }
        // Only reached after a full copy, so the default never points at a partial file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
