/*
 * A single-method callback, so a lambda can implement it.
 */
package com.lanrivia.app;

/**
 * Receives the tags read from a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
