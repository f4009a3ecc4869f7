package com.velrorio.ahmed_diraniii;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track, whether its file is cached, where
 * that file is, and the saved playback position. The screens read the fields directly.
 */
public class CacheItem
{
    /** The states are stored and broadcast by name. */
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
