/*
 * Calls back synchronously on the caller's thread. When the bound cache holds the track it passes
 * the cached file path; otherwise it calls onStatus with -1 and then passes the URL itself.
 */
package com.lanrivia.app;

/**
 * Resolves a track to its file in the audio cache when the cache has it, else to its URL.
 */
final class MediaResolver {

    interface Callback {
        void onResolved(ResolvedMedia media);

        void onStatus(String url, int status);
    }

    private final AudioCacheApi cache;

    /**
     * @param cache the bound audio cache, or null while it is not bound
     */
    MediaResolver(AudioCacheApi cache) {
        this.cache = cache;
    }

    void resolve(AudioItem item, Callback callback) {
        // item.path is the cache key, and a null cache, before binding, always streams.
        if (cache != null && cache.hasFile(item.path)) {
            callback.onResolved(new ResolvedMedia(cache.getItemPath(item.path)));
        } else {
            // -1: the URL is streamed.
            callback.onStatus(item.path, -1);
            callback.onResolved(new ResolvedMedia(item.path));
        }
    }
}
