/*
 * Decodes square album-art thumbnails for local tracks and holds them in a process-wide in-memory
 * LRU map keyed by URI plus requested size, so each size of one track is stored separately. load
 * checks the cache, then the failure set, then decodes, while peek only reads the cache.
 */
package com.belmero.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.util.Size;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tiny LRU cache of album-art thumbnails (memory only), size-capped so it
 * can't blow up RAM.
 */
public class ArtCache {

    // ~24 MB cap (sizeOf in bytes)
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Weights entries by bitmap bytes so the cap counts memory rather than entries; a 256x256
        // bitmap at 4 bytes per pixel costs 262,144 of the 25,165,824 allowed.
        @Override
        public int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    // keys we've already tried and failed for this process, so they are not
    // decoded again.
    static final Set<String> failed =
            Collections.synchronizedSet(new HashSet<String>());

    /** Cached art only (no decode). */
    public static Bitmap peek(Track t, int size) {
        return cache.get(t.uri + "@" + size);
    }

    /**
     * Decode (or return cached) square art for {@code t}. Returns null if no
     * art found.
     */
    public static Bitmap load(Context ctx, Track t, int size) {
        if (t == null || !t.local) return null;
        String key = t.uri + "@" + size;
        Bitmap hit = cache.get(key);
        if (hit != null) return hit;
        // A key that produced no bitmap earlier returns null here without touching the content
        // resolver again.
        if (failed.contains(key)) return null;     // tried before -> no art, skip
        Bitmap b = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b = ctx.getContentResolver()
                        .loadThumbnail(Uri.parse(t.uri), new Size(size, size), null);
            } else {
                // Below API 29 art comes from the album art URI, so an albumId of 0 yields no
                // bitmap.
                if (t.albumId > 0) {
                    Uri art = Uri.parse("content://media/external/audio/albumart/" + t.albumId);
                    InputStream is = ctx.getContentResolver().openInputStream(art);
                    Bitmap raw;
                    try { raw = BitmapFactory.decodeStream(is); } finally { if (is != null) is.close(); }
                    if (raw != null) b = Bitmap.createScaledBitmap(raw, size, size, true);
                }
                // no album id -> b stays null
            }
        } catch (Throwable ignored) {}
        // Any failure, including a thrown exception, arrives here as null and is recorded in
        // failed.
        if (b != null) cache.put(key, b); else failed.add(key);
        return b;
    }
}
