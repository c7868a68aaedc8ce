/*
 * Declares the item calls a bound client makes on the audio cache, keyed by track URL. The setters
 * change one item's downloaded flag, progress or status, and StatusListener hears each status
 * change.
 */
package com.lanrivia.app;

/**
 * The item methods of the audio cache, as AudioCacheService offers them to bound clients.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    boolean isItemReady(String key);

    boolean hasFile(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCachePath();

    void setItemFlag(String key, boolean hasFile);

    void setItemProgress(String key, int percent);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgressStatus(String key, int percent, CacheItem.CacheStatus status);
}
