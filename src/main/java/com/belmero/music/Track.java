/*
 * Plain mutable record for one track, where the last six fields are set after construction and
 * default to empty or zero.
 */
package com.belmero.music;

/** A single track. */
public class Track {
    public String title, sub, uri;
    public boolean live;
    // local-file extras (albumId is used to look up album art).
    public String path = "";
    public String album = "";
    public long albumId = 0;
    public long dur = 0;
    public long added = 0;
    public boolean local = false;

    public Track(String title, String sub, String uri, boolean live) {
        this.title = title; this.sub = sub; this.uri = uri; this.live = live;
    }

    /** A local track from the media library; sz and artist are not kept (sub already holds the artist). */
    public Track(String title, String sub, String uri, boolean live, long dur, long sz, long added, String artist, String album) {
        this(title, sub, uri, live);
        this.dur = dur; this.added = added; this.album = album; this.local = true;
    }
}
