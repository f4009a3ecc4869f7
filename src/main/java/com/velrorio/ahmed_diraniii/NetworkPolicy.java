package com.velrorio.ahmed_diraniii;

import android.os.Environment;

/**
 * When the offline cache may be used. The cache folder is on external storage (see
 * {@link AudioCacheMap#getCacheDirectory()}), so both checks read that storage's state.
 */
public class NetworkPolicy
{
    /** Cached files can be read: storage mounted, writable or not. */
    public static boolean isStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be downloaded into the cache or deleted from it: storage mounted writable. */
    public static boolean isDownloadAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
