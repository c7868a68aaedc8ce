package com.lanrivia.app;

/**
 * Passes resolved media for item to player.
 */
final class TrackLoadCallback implements MediaResolver.Callback {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackLoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onResolved(final ResolvedMedia media_res) {
         AudioplayerActivity.playResolvedMedia(player,item,media_res);
    }

    @Override
    public final void onStatus(final String url, final int idx) {
        // The URL is stored only for status -3 or -1. Any other idx leaves player.streamUrl
        // unchanged.
        if (idx == -3 || idx == -1) {
            player.streamUrl = url;
        }
    }
}
