/*
 * Returns true only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
 * unavailable.
 */
package com.lanrivia.app;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache lives, can be written.
 */
final class StorageChecker {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
