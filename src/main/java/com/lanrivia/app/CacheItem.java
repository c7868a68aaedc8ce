/*
 * Holds one cache entry as plain mutable fields that AudioCacheMap changes under its lock. A new
 * item has an empty path, no file, status READY and progress 0.
 */
package com.lanrivia.app;

/**
 * One entry of an audio cache map: where its file goes, whether that file is downloaded, its
 * status and its download progress in percent.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean hasFile;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
