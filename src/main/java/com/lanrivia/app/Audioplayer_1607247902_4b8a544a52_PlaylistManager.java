/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each result through in-app local broadcasts. A load reads a file and may reject it as
 * too old. An expand builds a new playlist from the current one plus string-array resources, and
 * may then save it. Results are kept in a static current playlist that later expand and save
 * requests read, so a load, or a call to setCurrentPlaylist, has to come first. Each status change
 * is also written to shared preferences, so other components can poll it through the static is...
 * helpers without a service reference. A cancel intent is caught on the main thread and flags the
 * job that is running.
 */
package com.lanrivia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607247902_4b8a544a52_PlaylistManager
    extends IntentService
{

    /****************** PREFERENCES **************/

    static final String PREFERENCES_NAME =
        "com.lanrivia.app.Audioplayer_1607247902_4b8a544a52.PlaylistManager";


    /********************* INTENT ACTIONS AND BROADCASTS ************/

    /** @var string */
    static final String ACTION_PREFIX = "com.lanrivia.app.Audioplayer_1607247902_4b8a544a52.PlaylistManager.";

    /** @var string */
    static final String ACTION_CANCEL = ACTION_PREFIX .concat("action.CANCEL");

    /** @var string */
    static final String ACTION_LOAD = ACTION_PREFIX .concat("action.LOAD");

    /** @var string */
    static final String ACTION_EXPAND = ACTION_PREFIX .concat("action.EXPAND");

    /** @var string */
    static final String ACTION_SAVE = ACTION_PREFIX .concat("action.SAVE");

    /** @var string */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX .concat("broadcast.PLAYLIST_LOADED");

    /** @var string */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX .concat("broadcast.PLAYLIST_NOT_LOADED");

    /** @var string */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX .concat("broadcast.PLAYLIST_SAVED");

    /** @var string */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX .concat("broadcast.PLAYLIST_EXPANDED");

    /** @var string */
    static final String BROADCAST_ERROR = ACTION_PREFIX .concat("broadcast.ERROR");


    /********************* INTENT EXTRAS **************************/

    /** @var string */
    public static final String EXTRA_FILENAME = "com.lanrivia.app.PlaylistManager.extra.FILENAME";

    /** @var string */
    public static final String EXTRA_FILES_RES_ID = "com.lanrivia.app.PlaylistManager.extra.FILES_RES_ID";

    /** @var string */
    public static final String EXTRA_TITLES_RES_ID = "com.lanrivia.app.PlaylistManager.extra.TITLES_RES_ID";

    /** @var string */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrivia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** @var string */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrivia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** @var string */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrivia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** @var string */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrivia.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** @var string */
    public static final String EXTRA_STATUS = "com.lanrivia.app.PlaylistManager.extra.STATUS";

    /** @var string */
    public static final String EXTRA_PLAYLIST_ID = "com.lanrivia.app.PlaylistManager.extra.PLAYLIST_ID";



    /************************* MULTITHREADING VARS **********************/

    /** @var Playlist.PlaylistLoader */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** @var Playlist.PlaylistExpander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** @var PlaylistStatus */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** @var boolean */
    private volatile boolean cancelled;


    /******************* OTHER MEMBER VARS *****************/

    /** @var LocalBroadcastManager */
    private LocalBroadcastManager localBroadcastManager;

    /** @var Playlist */
    private static Playlist currentPlaylist;


    /********************************* CONSTRUCTOR ***************************************/

    public Audioplayer_1607247902_4b8a544a52_PlaylistManager() {
        // The string names the worker thread that IntentService creates to run onHandleIntent.
        super("Audioplayer_1607247902_4b8a544a52_PlaylistManager");
    }


    /************************ CLASS METHODS **************************/

    /**
     * @param Playlist playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance, which stops once its queue is
        // empty. The next instance reads this value in EXPAND and SAVE.
        Audioplayer_1607247902_4b8a544a52_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1607247902_4b8a544a52_PlaylistManager.currentPlaylist;
    }


    /**************************** CLASS LIFECYCLE ************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, so every broadcast method can rely on it
        // being non-null.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is cancelled unless a save is in progress, so
        // destroying the service does not cut off a save. An expander in either state is always
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
            (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
            this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
        ) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
            this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
        ) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Special intents to cancel the playlist manager in mid-flight
     * @inheritDoc
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, while onHandleIntent may still be busy on the worker thread.
        // The volatile flag and the loader and expander states are how the running job learns of a
        // cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1607247902_4b8a544a52_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Nothing here clears the flag, so any request this instance handles afterwards
                // takes its cancelled branch.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service whatever is queued, and onDestroy
                // then applies the same cancellations to anything still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super. In onHandleIntent it matches none of the
        // branches and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**************************** INTENT HANDLER *************************/

    /**
     * Handle SAVE, LOAD, and EXPAND actions
     * @param Intent intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1607247902_4b8a544a52_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing, the default is 86400000 ms, which is 24 hours.
                // createLoadIntent always sends 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename, if any.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals counts. In that case the playlist is
                    // dropped even if loading succeeded.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // A null result means the file was stale, missing, failed or unreadable.
                        // loadPlaylist has already set the matching status, and
                        // broadcastPlaylistNotLoaded sends it as EXTRA_STATUS.
                        if (playlist != null) {
                            this.setCurrentPlaylist(playlist);
                            this.broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            } else if (Audioplayer_1607247902_4b8a544a52_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the request reports ERROR_EXPANDING with neither a
                // filename nor an id.
                final Playlist playlistToExpand = this.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when its extra is missing. The four ids
                    // choose the string arrays read below.
                    final int filesResId = intent.getIntExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameForSavingAfterExpanding = intent.getStringExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME);
                    // A save after expanding needs the flag extra set to true and a filename that
                    // is not empty. A null filename passes this test, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameForSavingAfterExpanding) && intent.getBooleanExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander replaces any earlier one in the field, so
                            // onStartCommand and onDestroy can cancel this run. Its id and title
                            // come from the current playlist, and the other metadata is copied
                            // just below, before expand is called.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced, and the error names
                    // the id of the playlist it started from.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status is EXPANDED before the optional save. savePlaylist then moves
                        // it to SAVING and then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            this.setCurrentPlaylist(expandedPlaylist);
                            this.broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filenameForSavingAfterExpanding);
                        }
                    } else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (Audioplayer_1607247902_4b8a544a52_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set even when the playlist or filename is invalid. savePlaylist then
                // moves it straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(this.getCurrentPlaylist(), intent.getStringExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }


    /************************** PLAYLIST METHODS ********************/

    /**
     * Loads a Playlist file
     * @param string filename
     * @param long maxAge in milliseconds
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Each load uses a fresh loader, kept in the field so that a cancel or onDestroy can reach
        // it while load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long timeNow = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    //nothing to do -- cancelled or failed
                } else {
                    final long age = timeNow - this.playlistLoader.timestamp;
                    // && binds tighter than ||, so a maxAge of 0 or less accepts any timestamp.
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before
                    // timeNow, the age is 90000000, which exceeds maxAge, so the status becomes
                    // STALE and null is returned. A timestamp later than timeNow gives a negative
                    // age, which is also STALE.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param Playlist playlist
     * @param string filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to the error report at the
        // end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader while the status is SAVING, so onDestroy
            // leaves it running.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                    // Returning here skips the error report below. Only a save that finished
                    // without an exception reaches SAVED.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    //fall through to error
                }
            }
        }
        // Reached for invalid input or an IOException. The broadcast carries ERROR_SAVING because
        // setStatus runs first.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);

    }


    /********************************* STATUS METHODS *****************************/

    /**
     * @param PlaylistStatus status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is stored under the key "STATUS". The static getStatus helpers read
        // it back from there.
        this.putStatusPreference("STATUS", status);
    }

    /**
     * Stores the status in shared preferences so that other components can pick up that the
     * current playlist is loading or expanding etc
     * @param string key
     * @param PlaylistStatus status
     */
    private void putStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows. A receiver that calls getStatus then sees the current value.
                editor.commit();
            }
        }
    }

    /**
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1607247902_4b8a544a52_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored enum name is turned back into a status with valueOf. A missing key gives
            // UNKNOWN, and valueOf throws IllegalArgumentException for a name that is not a
            // constant.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the last stored status, which stays as written, for example EXPANDING, until the
        // service writes another.
        return Audioplayer_1607247902_4b8a544a52_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = Audioplayer_1607247902_4b8a544a52_PlaylistManager.getStatus(context);
        // True only for the two in-progress states. For example, LOADING gives true and FRESH
        // gives false.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = Audioplayer_1607247902_4b8a544a52_PlaylistManager.getStatus(context);
        // True while a save is in progress, or during an expand that may end in a save.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    /********************************* CONTROLLER CALLS ***********************************/

    /**
     * @param Context context
     * @param string filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with the LOAD action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607247902_4b8a544a52_PlaylistManager.class);
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME , filename);
        // A max age of 0 disables the staleness check, so a file of any age loads.
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /************************** BROADCASTING *************************/

    /**
     * @param string filename
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @param string filename
     * @param string playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause, such as CANCELLED_LOADING or ERROR_SAVING, from this value.
        // Every caller therefore sets the status before calling this method.
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME, filename);
        // Reads playlist.id, so the caller must pass a non-null playlist, as onHandleIntent does.
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @param string filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // after a failed load.
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @param Playlist playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets the same playlist that the caller in onHandleIntent has just stored.
        this.setCurrentPlaylist(playlist);
        intent.putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix(){
        // Exposes the prefix that every action and broadcast name in this class starts with.
        return ACTION_PREFIX;
    }
}
