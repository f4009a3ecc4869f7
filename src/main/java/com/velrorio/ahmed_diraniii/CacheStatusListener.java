package com.velrorio.ahmed_diraniii;

/** Told of every status change of a cache item; file is the item's key (its uri). */
public interface CacheStatusListener
{
    void onStatusChanged(String file, CacheItem.CacheState status);
}
