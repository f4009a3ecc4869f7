package com.velrorio.ahmed_diraniii;

/**
 * What the screens hold of the cache service once it is bound (AudioCacheService implements it).
 * Nothing is called through it, so it declares no methods.
 */
public interface CacheBinding
{
}
