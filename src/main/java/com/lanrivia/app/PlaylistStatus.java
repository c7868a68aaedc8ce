/*
 * Names each stage of loading, expanding and saving a playlist, with the error and cancel outcomes
 * for each stage.
 */
package com.lanrivia.app;

/**
 * What the playlist manager last did with the current playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
