/*
 * Wraps a single immutable source string chosen for playback.
 */
package com.lanrivia.app;

/**
 * What to play for a track: its cached file, or the URL to stream.
 */
final class ResolvedMedia {
    final String source;

    ResolvedMedia(String source) {
        this.source = source;
    }
}
