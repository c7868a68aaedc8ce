/*
 * On create it starts and binds AudioCacheService, registers playlistReceiver for the playlist
 * manager's LOADED, NOT_LOADED and EXPANDED broadcasts, and then asks
 * Audioplayer_1607247902_4b8a544a52_PlaylistManager to load PLAYLIST_FILE. A NOT_FOUND answer
 * leads to an expand request. Its EXPANDED broadcast, like LOADED, ends in showPlaylist refilling
 * the grid. Taps go through MediaResolver with whatever cache is bound at that moment. Long taps
 * read tags on a background thread whose results are posted back to the main thread. The static
 * helpers work on the given activity's fields and manage dialog 3, the spinner, and dialog 2, the
 * tag text.
 */
package com.lanrivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen, the app's start. It opens the audio cache, loads the playlist (on the first
 * run it makes one from the app's arrays and saves it) and shows its tracks in a grid: a tap plays
 * a track, a long tap shows its tags.
 */
public class AudioplayerActivity extends Activity {

    static final String CACHE_FILE = "audio_cache";
    static final String PLAYLIST_FILE = "playlist.json";

    /**
     * makeInfoText turns these fields into dialog 2's text, leaving out blank or null ones.
     */
    String infoName = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean infoDialogPending;
    String streamUrl;

    /** The thread reading a track's tags, until its result is shown. */
    private Thread infoLookup;
    /**
     * makeInfoText sets this text, and it is read only when dialog 2 is built.
     */
    private String infoText = "";
    private MediaPlayer mediaPlayer;
    /**
     * Null until the binding connects and after it drops; every use below checks for null.
     */
    private AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Opening happens here because the service object exists only from this point on.
            cacheService.openCache(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NOT_LOADED with any status other than NOT_FOUND is ignored, so the grid stays as
            // it is.
            if (Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_STATUS))) {
                    // First run: a new playlist made from the app's arrays, saved once expanded.
                    Audioplayer_1607247902_4b8a544a52_PlaylistManager.setCurrentPlaylist(
                            new Playlist("default", getString(R.string.playlist_title)));
                    // The four arrays are passed by resource id. Saving to PLAYLIST_FILE lets the
                    // next start load the file instead of expanding again.
                    startService(new Intent(Audioplayer_1607247902_4b8a544a52_PlaylistManager.ACTION_EXPAND, null,
                            AudioplayerActivity.this, Audioplayer_1607247902_4b8a544a52_PlaylistManager.class)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                            .putExtra(Audioplayer_1607247902_4b8a544a52_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
                }
            } else {
                // Both LOADED and EXPANDED land here and redraw from the manager's current
                // playlist.
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        // Started as well as bound, so the service keeps running after this activity unbinds.
        Intent cacheIntent = new Intent("com.lanrivia.app.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1607247902_4b8a544a52_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so the answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1607247902_4b8a544a52_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        // Replaces the grid's list with a copy of the current playlist's tracks, or with nothing
        // when there is none, then redraws.
        Playlist current = Audioplayer_1607247902_4b8a544a52_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        if (current != null) {
            tracks.addAll(current.tracks);
        }
        adapter.notifyDataSetChanged();
        // The title comes from AudioService's playlist, not the manager's, and stays unchanged
        // while that playlist is null.
        Playlist told = AudioService.getPlaylist();
        if (told != null) {
            setTitle(told.title);
        }
    }

    /**
     * Reads the track's tags off the main thread while dialog 3 shows; a lookup still in flight
     * makes a second long tap do nothing.
     */
    private void showTrackInfo(final AudioItem item) {
        if (infoLookup != null && infoLookup.isAlive()) {
            return;
        }
        showDialog(3);
        // Decided on the main thread before the lookup starts. A downloaded track is read from its
        // cache file; otherwise the URL is read remotely, and an unbound cache also means the URL.
        final String file = cacheService != null && cacheService.hasFile(item.path) ? cacheService.getItemPath(item.path) : null;
        final Handler main = new Handler(Looper.getMainLooper());
        infoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (file != null) {
                        retriever.setDataSource(file);
                    } else {
                        // The form with a header map, here empty, reads a remote URL.
                        retriever.setDataSource(item.path, new HashMap<String, String>());
                    }
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // Three null tags count as no tags, which goes to TrackInfoRunnable; otherwise
                    // the tags go to TrackInfoCallback on the main thread.
                    if (artist == null && album == null && year == null) {
                        main.post(new TrackInfoRunnable(AudioplayerActivity.this, item));
                    } else {
                        final TrackInfo info = new TrackInfo(artist, album, year);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                new TrackInfoCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    // setDataSource throws IllegalArgumentException, a RuntimeException, for a
                    // source it cannot read, so a bad file or URL ends here.
                    main.post(new TrackInfoErrorRunnable(AudioplayerActivity.this));
                } finally {
                    try {
                        // release runs on every path, so the retriever is freed even after a
                        // failure.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        infoLookup.start();
    }

    /**
     * Plays the resolved media of a tapped track.
     */
    static void playResolvedMedia(AudioplayerActivity player, AudioItem item, ResolvedMedia media) {
        // Releasing the old player first keeps one player at a time; each track gets a new
        // MediaPlayer.
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
        }
        player.mediaPlayer = new MediaPlayer();
        try {
            player.mediaPlayer.setDataSource(media.source);
            player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // prepareAsync keeps preparation, which may fetch a remote stream, off the main
            // thread, and playback starts in onPrepared.
            player.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the text dialog 2 shows from the info fields, leaving out blank ones.
     */
    static void makeInfoText(AudioplayerActivity player) {
        StringBuilder text = new StringBuilder();
        // values and labels are parallel: entry i of labels is a format string filled with entry i
        // of values.
        String[] values = {player.infoName, player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment, player.infoPath};
        int[] labels = {R.string.info_name, R.string.info_artist, R.string.info_album, R.string.info_year, R.string.info_comment, R.string.info_path};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(player.getString(labels[i], values[i])).append('\n');
            }
        }
        // Example: name Song and path /a.mp3 with every other field blank give two lines, and trim
        // drops the last newline.
        player.infoText = text.toString().trim();
    }

    /**
     * The tag lookup in flight is over.
     */
    static void endInfoLookup(AudioplayerActivity player) {
        // Clearing the field lets showTrackInfo start another lookup.
        player.infoLookup = null;
    }

    /**
     * Drops an older dialog 2, so that the next showDialog(2) builds it with the new text.
     */
    static void dropInfoDialog(AudioplayerActivity player) {
        // Activity keeps a built managed dialog and does not call onCreateDialog again for its id,
        // so without this call dialog 2 would keep its old text.
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is indeterminate because the tag read reports no progress.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Runs only when dialog 2 is built, which dropInfoDialog forces for each new text.
            infoDialogPending = false;
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels; the row views are made in code, with no layout file.
            view.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.name);
            // Listeners are set on every bind because recycled views show different tracks. A new
            // MediaResolver is made per tap so it sees whether the cache is bound at that moment.
            view.setOnClickListener(v -> new MediaResolver(cacheService).resolve(item, new TrackLoadCallback(AudioplayerActivity.this, item)));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
