package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into an {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#putCacheMap} under the file's name and replies LOADED, FILE_NOT_FOUND
 * or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String P = "com.velrorio.ahmed_diraniii.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /** The map stored in the named cache file; null when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        if (!context.getFileStreamPath(filename).exists())
            return null;
        InputStream in = context.openFileInput(filename);
        try
        {
            return AudioCacheMap.read(in);
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        String reply;
        try
        {
            AudioCacheMap map = load(this, filename);
            if (map == null)
                reply = "FILE_NOT_FOUND";
            else
            {
                AudioCacheService.putCacheMap(filename, map);
                reply = "LOADED";
            }
        }
        catch (IOException | RuntimeException e)
        {
            reply = "ERROR";
        }
        Intent broadcast_intent = new Intent(P + "AudioCacheLoader.broadcast." + reply);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(P + "extra.FILENAME", filename);
        broadcast_intent.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
    }
}
