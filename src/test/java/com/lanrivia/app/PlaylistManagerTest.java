/*
 * Exercises the playlist manager IntentService by calling onHandleIntent on the test thread,
 * draining the main looper so local broadcasts arrive, and then inspecting the captured
 * broadcasts, the status stored in shared preferences and the static current playlist. setUp
 * clears that static playlist and the preference file and registers a receiver for the five result
 * actions before each test, and tearDown unregisters it. Within a test, files written by an
 * earlier save are read by later loads, so the order of steps matters.
 */
package com.lanrivia.app;

import static com.lanrivia.app.Audioplayer_1607247902_4b8a544a52_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs (issue 4), each driven by the intents the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * run clears this list before each request, so it holds only the broadcasts of the latest
     * request, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static state shared by every test, so it is reset to keep one
        // test's playlist out of the next.
        setCurrentPlaylist(null);
        // commit writes synchronously, so getStatus starts at UNKNOWN in every test.
        app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists it; broadcasts with
        // no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadBringsBackSavedPlaylistAsCurrent() {
        Playlist saved = sample("p-load");
        // Saving and then clearing the current playlist means the later load can only succeed by
        // reading the file.
        setCurrentPlaylist(saved);
        run(intent(ACTION_SAVE, "load.json"));
        setCurrentPlaylist(null);
        // The file was just written, so it is well inside the one-hour limit of 3600000 ms and the
        // load reports FRESH.
        Intent loaded = run(intent(ACTION_LOAD, "load.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p-load", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals(describe(saved), describe(getCurrentPlaylist()));
        // The loaded playlist is handed to AudioService as the same instance, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void expandMakesOneTrackPerArrayEntryAndSavesThem() {
        Playlist first = new Playlist("p-expand", "First run");
        first.author = "Lanrivia";
        setCurrentPlaylist(first);
        // With the save flag set, two broadcasts are expected, EXPANDED and then SAVED.
        run(expand("expand.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(2, got.size());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals("p-expand", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(1).getAction());
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        // String.join renders unset fields as "null", so description, artwork and category appear
        // that way.
        String expected = "p-expand|First run|null|Lanrivia|null|null";
        // Index i of the four string arrays forms one track line of title, file, description and
        // type, so the arrays are read as parallel and as long as the files array.
        for (int i = 0; i < files.length; i++) {
            expected += "\n" + String.join("|", res.getStringArray(R.array.playlist_titles)[i], files[i],
                    res.getStringArray(R.array.playlist_descriptions)[i], res.getStringArray(R.array.playlist_track_types)[i]);
        }
        assertEquals(expected, describe(getCurrentPlaylist()));
        // Reloading from the file proves the save kept the expanded tracks.
        setCurrentPlaylist(null);
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(createLoadIntent(app, "expand.json")).getAction());
        assertEquals(expected, describe(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        setCurrentPlaylist(sample("p-save"));
        Intent saved = run(intent(ACTION_SAVE, "save.json"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals("save.json", saved.getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("save.json").length() > 0);
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        setCurrentPlaylist(sample("p-cancel"));
        run(intent(ACTION_SAVE, "cancel.json"));
        Playlist current = new Playlist("p-current", "Current");
        setCurrentPlaylist(current);
        // The cancel reaches this manager through onStartCommand, and the load and expand that
        // follow go to the same instance, which reports both as cancelled.
        var manager = manager();
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        assertBroadcast(run(manager, createLoadIntent(app, "cancel.json")), BROADCAST_ERROR, "CANCELLED_LOADING");
        Intent expanding = run(manager, expand(null));
        assertBroadcast(expanding, BROADCAST_ERROR, "CANCELLED_EXPANDING");
        // A cancelled expansion still names the current playlist and leaves that object in place.
        assertEquals("p-current", expanding.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusHelpersReadBackStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        List<String> seen = new ArrayList<>();
        SharedPreferences prefs = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The listener records the status and the three helper flags on every preference change;
        // each request writes twice, once on start and once on finish, so three requests give six
        // entries.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(getStatus(app)
                + " " + isExpanding(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING, as the fault
        // test shows.
        setCurrentPlaylist(new Playlist("p-status", "Status"));
        run(expand(null));
        run(intent(ACTION_SAVE, "status.json"));
        run(createLoadIntent(app, "status.json"));
        // Unregistering before the assertion keeps any later preference writes out of the list.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false"), seen);
    }

    @Test
    public void loadFaultsLeaveCurrentPlaylist() throws Exception {
        Playlist current = sample("p-kept");
        setCurrentPlaylist(current);
        run(intent(ACTION_SAVE, "stale.json"));
        // Backdating by two hours (7200000 ms) against a one-hour maximum age makes the load
        // report STALE.
        assertTrue(app.getFileStreamPath("stale.json").setLastModified(System.currentTimeMillis() - 7200000L));
        assertBroadcast(run(intent(ACTION_LOAD, "stale.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L)),
                BROADCAST_PLAYLIST_NOT_LOADED, "STALE");
        assertBroadcast(run(createLoadIntent(app, "missing.json")), BROADCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND");
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Only the action is checked for unreadable content, because the status is passed as null.
        assertBroadcast(run(createLoadIntent(app, "bad.json")), BROADCAST_PLAYLIST_NOT_LOADED, null);
        // An empty filename is an error rather than a missing file, so it gives BROADCAST_ERROR
        // instead of PLAYLIST_NOT_LOADED.
        assertBroadcast(run(createLoadIntent(app, "")), BROADCAST_ERROR, "ERROR_LOADING");
        // None of the four failed loads replaced the current playlist.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveFaultsEndInError() {
        // setUp left no current playlist, so expanding fails and saving fails without creating the
        // file.
        assertBroadcast(run(expand(null)), BROADCAST_ERROR, "ERROR_EXPANDING");
        assertBroadcast(run(intent(ACTION_SAVE, "none.json")), BROADCAST_ERROR, "ERROR_SAVING");
        assertFalse(app.getFileStreamPath("none.json").exists());
        setCurrentPlaylist(sample("p-unnamed"));
        // A present playlist with a null filename still fails to save.
        assertBroadcast(run(intent(ACTION_SAVE, null)), BROADCAST_ERROR, "ERROR_SAVING");
    }

    /**
     * create() runs the service's onCreate, so the returned manager is ready for onHandleIntent.
     */
    private static Audioplayer_1607247902_4b8a544a52_PlaylistManager manager() {
        return Robolectric.buildIntentService(Audioplayer_1607247902_4b8a544a52_PlaylistManager.class).create().get();
    }

    /** Hands the request to a fresh manager, as Android does, and returns the last broadcast. */
    private Intent run(Intent intent) {
        return run(manager(), intent);
    }

    /**
     * onHandleIntent runs synchronously here, and idling the main looper delivers the local
     * broadcasts it queued; with no broadcast the result is null.
     */
    private Intent run(Audioplayer_1607247902_4b8a544a52_PlaylistManager manager, Intent intent) {
        got.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    /**
     * An explicit intent aimed at the manager class; a null filename is still stored as the extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, Audioplayer_1607247902_4b8a544a52_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        // The four extras carry resource ids of parallel string arrays, not the strings
        // themselves.
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * A null status checks only the action, for cases where the status extra is not fixed.
     */
    private static void assertBroadcast(Intent intent, String action, String status) {
        assertEquals(action, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA_STATUS));
        }
    }

    /**
     * Every field is set and the two tracks use a URL and a local path, so describe compares all
     * of them after a save and load.
     */
    private static Playlist sample(String id) {
        Playlist p = new Playlist(id, "Title " + id);
        p.description = "Walks";
        p.author = "Ana";
        p.artwork = "https://example.com/art.png";
        p.category = "Nature";
        p.tracks.add(new AudioItem("Rain", "https://example.com/rain.mp3", "Soft rain", "audio/mpeg"));
        p.tracks.add(new AudioItem("Wind", "/sdcard/wind.ogg", "Gusts", "audio/ogg"));
        return p;
    }

    /** The playlist's fields on one line, then one line per track. */
    private static String describe(Playlist p) {
        // Unset fields appear as "null", so two playlists match only if the same fields are unset.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author,
                p.artwork, p.category));
        for (AudioItem t : p.tracks) {
            text.append("\n").append(String.join("|", t.name, t.path, t.description, t.type));
        }
        return text.toString();
    }
}
