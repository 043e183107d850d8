/*
 * Callback that receives a cache entry's key and its new status.
 */
package com.mivorio.dev601399.app1014738;

/**
 * Told whenever a cache entry's status changes.
 */
public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
