/*
 * Starts AudioplayerActivity under Robolectric, with the cache service hosted by AppHost. Checks
 * what the screen shows and plays: the playlist loaded, or expanded and saved; a tap playing a
 * cached file or the stream URL; a long tap showing tags or a toast; and the grid's span count.
 * reset clears the static playlist and the registered cache map, notifies AudioService with null,
 * and deletes both files. start builds a fresh activity and waits for the rows and the open cache.
 */
package com.lanrivia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;

/** The player screen's jobs (issue 5), each through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * These are the URLs of the three rows in order. Playback, metadata and data sources are
     * matched against them.
     */
    static final String MORNING = "https://example.com/audio/morning.mp3";
    static final String RIVER = "https://example.com/audio/river.mp3";
    static final String NIGHT = "https://example.com/audio/night.ogg";

    AppHost host;
    AudioplayerActivity player;
    RecyclerView list;

    @Before
    public void reset() {
        // The static state would otherwise survive from one test to the next in the same JVM.
        Audioplayer_1607247902_4b8a544a52_PlaylistManager.setCurrentPlaylist(null);
        AudioService.notifyPlaylistLoaded(null);
        AudioCacheService.registerCacheMap(AudioplayerActivity.CACHE_FILE, null);
        // With both files deleted, start takes the path that expands and saves the playlist.
        RuntimeEnvironment.getApplication().deleteFile(AudioplayerActivity.PLAYLIST_FILE);
        RuntimeEnvironment.getApplication().deleteFile(AudioplayerActivity.CACHE_FILE);
        host = new AppHost();
    }

    /** Starts the player screen and waits until it shows the three tracks and its cache is open. */
    private void start() {
        player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Takes the RecyclerView as the first child of the content frame.
        list = (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Waiting for three bound rows and the activity's cache file keeps later checks from
        // racing the background playlist and cache loads.
        host.await(() -> list.getChildCount() == 3 && AudioplayerActivity.CACHE_FILE.equals(host.cache.currentFile));
    }

    private String name(int i) {
        // Each row is read as a TextView holding the track name.
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistSecondStartLoadsTheSavedOne() throws Exception {
        start();
        assertEquals("Sample tracks", player.getTitle());
        assertEquals("Morning River Night", name(0) + " " + name(1) + " " + name(2));
        Path saved = player.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).toPath();
        String json = new String(Files.readAllBytes(saved), UTF_8);
        assertTrue(json, json.contains("night.ogg"));

        // Changes the saved title and first name, so the second start shows whether it read the
        // file rather than expanding again.
        Files.write(saved, json.replace("Sample tracks", "Saved").replace("Morning", "Dawn").getBytes(UTF_8));
        // Clearing the in-memory playlist makes the next start go to disk.
        Audioplayer_1607247902_4b8a544a52_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals("Saved", player.getTitle());
        assertEquals("Dawn", name(0));
    }

    private void assertPlays(String source) {
        // Reads the private mediaPlayer field by reflection and compares its data source in the
        // form that ShadowMediaPlayer records.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(toDataSource(source), shadowOf(mp).getDataSource());
        // Waits until preparation has finished and playback has started.
        host.await(() -> shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void tapStreamsTheUrlOrPlaysTheCachedFile() {
        String cached = "/sdcard/com.lanrivia.app/cache/river.mp3";
        // Each source the test plays needs registered media info, here 1000 ms long with no
        // prepare delay, for the shadow player to accept it.
        ShadowMediaPlayer.addMediaInfo(toDataSource(MORNING), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        list.getChildAt(0).performClick();
        // Nothing is cached yet, so the tap streams and keeps the URL in streamUrl.
        assertEquals(MORNING, player.streamUrl);
        assertPlays(MORNING);

        // Giving RIVER a path and setting its file flag makes the tap play that path. streamUrl is
        // cleared first, so the assertion shows the cached branch leaves it null.
        host.cache.cacheMap.setItemPath(RIVER, cached);
        host.cache.setItemFlag(RIVER, true);
        player.streamUrl = null;
        list.getChildAt(1).performClick();
        assertNull(player.streamUrl);
        assertPlays(cached);
    }

    /** Long-taps track i: dialog 3 shows until the tag lookup ends. */
    private void longTap(int i) {
        list.getChildAt(i).performLongClick();
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        // getDialogById returns null once the activity removes the dialog, which marks the end of
        // the lookup.
        host.await(() -> shadowOf(player).getDialogById(3) == null);
    }

    private String infoText() {
        // The text is read from the dialog registered under id 2.
        AlertDialog dialog = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void longTapShowsTheTagsOrNameAndPathOnlyOrAToastOnFailure() {
        // MORNING gets three tags, RIVER gets none, and NIGHT makes the retriever throw, covering
        // the three outcomes.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn songs");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addException(toDataSource(NIGHT), new IllegalArgumentException("unreadable"));
        start();
        longTap(0);
        assertEquals("Name: Morning\nArtist: Ann\nAlbum: Dawn songs\nYear: 2001\nPath: " + MORNING, infoText());
        longTap(1);
        // Without tags only the name and path lines appear, and missing tags are left out rather
        // than shown empty.
        assertEquals("Name: River\nPath: " + RIVER, infoText());

        longTap(2);
        // An unreadable source shows a toast instead of the info dialog.
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void landscapeSpanCountFollowsTheSmallestWidthPortraitKeepsIt() {
        start();
        // The default qualifiers give two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // A landscape 1280dp by 720dp configuration must give four columns on the next start.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
        start();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the list must keep four columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
