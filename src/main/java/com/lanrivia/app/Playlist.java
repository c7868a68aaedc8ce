/*
 * Playlist is a plain holder. PlaylistLoader moves one between memory and a JSON file in the app's
 * private files, and PlaylistExpander builds one from parallel string arrays. Both helpers keep a
 * volatile state so another thread can set CANCELLED while they run, and both check it between
 * tracks. A loader must finish load before the Playlist(loader, context) constructor copies its
 * result, because that constructor reads loader.playlist directly.
 */
package com.lanrivia.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Playlist files are JSON in the app's private files.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /**
     * The list itself is final but stays mutable: the loader, the expander and the copy
     * constructor fill it after construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist a finished loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.title);
        description = loader.playlist.description;
        author = loader.playlist.author;
        artwork = loader.playlist.artwork;
        category = loader.playlist.category;
        // The tracks are copied into this playlist's own list; the AudioItems themselves are
        // shared, and they have only final fields.
        tracks.addAll(loader.playlist.tracks);
    }


    /**
     * Reads a playlist from a file, or writes one to it. The state may be set to CANCELLED from
     * another thread while it runs.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load, which checks it
         * before reading and between tracks.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved, in milliseconds. */
        long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist ends in FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            byte[] data;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The buffer is sized from the file's length, so one readFully reads the whole
                // file.
                data = new byte[(int) file.length()];
                in.readFully(data);
            }
            timestamp = file.lastModified();
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // optString with a null fallback gives null for a missing key. Only tracks, and
                // each track's name and path, are required.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        // Returning here keeps the state CANCELLED and leaves playlist as it was,
                        // so a half-read list is never published.
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("name"), track.getString("path"),
                            track.optString("description", null), track.optString("type", null)));
                }
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                // Malformed JSON or a missing required key is reported only through this state,
                // not thrown.
                state = LoaderState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                // A null field is left out, because put with null removes the key in Android's
                // org.json, and load reads it back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("name", item.name).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // A build error is both recorded in the state and thrown as an IOException.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The timestamp is read back from the file rather than taken from the clock, so it
            // matches what a later load records.
            timestamp = context.getFileStreamPath(filename).lastModified();
            state = LoaderState.FINISHED;
        }
    }


    /**
     * Makes the tracks of a playlist from the app's arrays, one track per entry.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;

        final String id;
        final String title;
        String description;
        String author;
        String artwork;
        String category;

        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Only sets the state; expand sees it before its next track.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Stops at the first entry it finds cancelled; the tracks made so far stay.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand keeps the state CANCELLED, and the loop then adds nothing.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // files sets the count, so titles, descriptions and trackTypes need at least as many
            // entries. Example: three files and a cancel after the second track leave two tracks
            // and the state CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            // Returning this allows expand(...).toPlaylist() in one expression; calling expand
            // again appends more tracks.
            return this;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // The playlist gets its own list of the tracks, so the expander's list is not shared.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
