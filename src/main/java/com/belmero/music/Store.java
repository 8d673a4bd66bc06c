/*
 * Persists all playlists as one text value under the "pl" preference key, written by savePl and
 * parsed by loadPl. Each playlist is a P line with its name, followed by T lines holding
 * serialized tracks. Favorites are the reserved FAV playlist, and isFav and toggleFav reload and
 * reparse the whole value on every call.
 */
package com.belmero.music;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Playlist persistence. Text line protocol:
 *   P\t<name>     -> start/select playlist
 *   T\t<ser>      -> track belonging to the current playlist
 * where fields are title \t sub \t uri \t live \t local \t albumId.
 * Escaping substitutes tab/newline with a space.
 */
public class Store {

    public static final String FAV = "__fav";

    static String esc(String s) {
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ');
    }

    public static String ser(Track t) {
        return esc(t.title) + "\t" + esc(t.sub) + "\t" + esc(t.uri) + "\t"
                + (t.live ? "1" : "0") + "\t" + (t.local ? "1" : "0") + "\t" + t.albumId;
    }

    public static Track de(String s) {
        // The -1 limit keeps empty fields instead of dropping trailing ones, and any line with
        // fewer than six fields is discarded by loadPl.
        String[] p = s.split("\t", -1);
        if (p.length < 6) return null;
        Track t = new Track(p[0], p[1], p[2], p[3].equals("1"));
        t.local = p[4].equals("1");
        // A non-numeric album id leaves albumId at 0 rather than rejecting the track.
        try { t.albumId = Long.parseLong(p[5]); } catch (Exception ignore) {}
        return t;
    }

    /** Load all playlists from prefs ("pl" key). Always includes the FAV playlist. */
    public static LinkedHashMap<String, List<Track>> loadPl(SharedPreferences prefs) {
        LinkedHashMap<String, List<Track>> out = new LinkedHashMap<>();
        // Putting FAV first means it exists even in an empty store and stays first in iteration,
        // since re-inserting an existing key keeps its position.
        out.put(FAV, new ArrayList<Track>());
        String raw = prefs.getString("pl", "");
        List<Track> cur = null;
        // T lines seen before any P line are skipped because cur is still null, and a repeated P
        // name appends to the existing list.
        for (String line : raw.split("\n")) {
            if (line.startsWith("P\t")) {
                String name = line.substring(2);
                List<Track> lst = out.get(name);
                if (lst == null) { lst = new ArrayList<>(); out.put(name, lst); }
                cur = lst;
            } else if (line.startsWith("T\t") && cur != null) {
                Track t = de(line.substring(2));
                if (t != null) cur.add(t);
            }
        }
        return out;
    }

    public static void savePl(SharedPreferences prefs, Map<String, List<Track>> pl) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Track>> e : pl.entrySet()) {
            sb.append("P\t").append(esc(e.getKey())).append("\n");
            for (Track t : e.getValue()) sb.append("T\t").append(ser(t)).append("\n");
        }
        prefs.edit().putString("pl", sb.toString()).apply();
    }

    /** Is this track (by URI) in the favorites playlist? */
    public static boolean isFav(SharedPreferences prefs, String uri) {
        List<Track> fav = loadPl(prefs).get(FAV);
        for (Track t : fav) if (t.uri.equals(uri)) return true;
        return false;
    }

    /** Toggle favorite; returns true if it is now a favorite. */
    public static boolean toggleFav(SharedPreferences prefs, Track t) {
        Map<String, List<Track>> pl = loadPl(prefs);
        List<Track> fav = pl.get(FAV);
        boolean was = false;
        for (Iterator<Track> it = fav.iterator(); it.hasNext();) {
            // Every entry with the same URI is removed, so duplicates are all cleared in one
            // toggle.
            if (it.next().uri.equals(t.uri)) { it.remove(); was = true; }
        }
        if (!was) fav.add(t);
        savePl(prefs, pl);
        return !was;
    }
}
