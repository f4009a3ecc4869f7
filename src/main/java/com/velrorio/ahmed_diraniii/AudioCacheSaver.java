package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file in
 * the app's files folder, as a foreground service, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String P = "com.velrorio.ahmed_diraniii.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Writes a temporary file first, then renames it over the cache file. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File tmp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        FileOutputStream out = new FileOutputStream(tmp);
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(context.getFileStreamPath(filename)))
        {
            tmp.delete();
            throw new IOException("cannot write " + filename);
        }
    }

    /** The foreground notification of the cache helpers, on the channel AudioCacheService made. */
    static void startForeground(android.app.Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(android.app.Notification.CATEGORY_SERVICE)
            .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply = "ERROR";
        try
        {
            if (map != null)
            {
                save(this, filename, map);
                reply = "SAVED";
            }
        }
        catch (IOException e)
        {
        }
        Intent broadcast_intent = new Intent(P + "AudioCacheSaver.broadcast." + reply);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(P + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
    }
}
