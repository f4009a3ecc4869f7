package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: the item KEY becomes
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's), and
 * the file is written back. Replies SAVED (echoing AUTOPLAY and AUTOPLAY_INTENT) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String P = "com.velrorio.ahmed_diraniii.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent broadcast_intent = new Intent(P + "AudioCacheUpdater.broadcast.ERROR");
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = AudioCacheLoader.load(this, filename);
            if (map == null)
                map = new AudioCacheMap(null);
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            broadcast_intent.setAction(P + "AudioCacheUpdater.broadcast.SAVED");
            broadcast_intent.putExtra(P + "extra.PATH", path);
            broadcast_intent.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
            broadcast_intent.putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        }
        catch (IOException | RuntimeException e)
        {
        }
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(P + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
    }
}
