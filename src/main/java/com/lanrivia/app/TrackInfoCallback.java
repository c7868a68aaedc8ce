/*
 * Delivers a track-info lookup result to the player activity: it closes dialog 3, ends the lookup,
 * fills the player's info fields from the item and the result, then builds the info text and shows
 * dialog 2. A null result leaves artist, album and year blank; the comment is blank in both cases.
 */
package com.lanrivia.app;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        player.removeDialog(3);
        AudioplayerActivity.endInfoLookup(player);
        player.infoName = item.name;
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        AudioplayerActivity.makeInfoText(player);
        player.infoDialogPending = true;
        AudioplayerActivity.dropInfoDialog(player);
        player.showDialog(2);
    }
}
