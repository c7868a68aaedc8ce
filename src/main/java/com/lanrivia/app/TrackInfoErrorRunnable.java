/*
 * Closes dialog 3 on the player activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lanrivia.app;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity player;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
