/*
 * Holds one playlist track as four immutable strings; path also serves as the track's key in the
 * audio cache.
 */
package com.lanrivia.app;

/**
 * One track of a playlist: its name and the path or URL of its audio, with the description and
 * track type it was expanded with.
 */
public class AudioItem {

    public final String name;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String name, String path, String description, String type) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
