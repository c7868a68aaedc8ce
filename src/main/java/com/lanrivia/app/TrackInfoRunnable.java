/*
 * Shows the track info dialog with no looked-up tags: after closing dialog 3 and ending the
 * lookup, only name and path come from the item and every other field is blank. Unlike
 * TrackInfoCallback, dropInfoDialog runs before the fields are filled.
 */
package com.lanrivia.app;

final class TrackInfoRunnable implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.endInfoLookup(player);
        AudioplayerActivity.dropInfoDialog(player);
        player.infoName = item.name;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;
        AudioplayerActivity.makeInfoText(player);
        player.infoDialogPending = true;
        player.showDialog(2);
    }
}
