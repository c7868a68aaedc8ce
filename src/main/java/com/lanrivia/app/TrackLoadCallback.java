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
    public final void onResolved(final ResolvedMedia media) {
         AudioplayerActivity.playResolvedMedia(player,item,media);
    }

    @Override
    public final void onStatus(final String url, final int status) {
        // The URL is stored only for status -3 or -1. Any other status leaves player.streamUrl
        // unchanged.
        if (status == -3 || status == -1) {
            player.streamUrl = url;
        }
    }
}
