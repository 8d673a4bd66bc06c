/*
 * Stand-in for the phone's media library (a device, not rebuilt): a ContentProvider for the
 * "media" authority that serves MediaStore.Audio.Media rows read from a TSV file whose first line
 * names the columns. It honours the projection and leaves selection and sort order to the app's
 * own code. An optional "art" column names an image file (relative to the TSV) served as the
 * track's thumbnail.
 */
package com.belmero.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
    static List<String> cols = new ArrayList<>();
    static List<String[]> rows = new ArrayList<>();
    static File dir;

    public static void load(File tsv) throws IOException {
        List<String> lines = Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8);
        cols = Arrays.asList(lines.get(0).split("\t", -1)); rows = new ArrayList<>(); dir = tsv.getAbsoluteFile().getParentFile();
        for (String l : lines.subList(1, lines.size())) if (!l.isEmpty()) rows.add(l.split("\t", -1));
    }

    static String value(String[] row, String col) {
        int k = cols.indexOf(col);
        return k < 0 || k >= row.length || row[k].isEmpty() ? null : row[k];
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] out = projection != null ? projection : cols.toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(out);
        for (String[] r : rows) { Object[] v = new Object[out.length]; for (int i = 0; i < out.length; i++) v[i] = value(r, out[i]); c.addRow(v); }
        return c;
    }

    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mime, Bundle opts) throws FileNotFoundException {
        for (String[] r : rows) {
            String art = value(r, "art");
            if (art != null && uri.getLastPathSegment().equals(value(r, "_id")))
                return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(dir, art), ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        throw new FileNotFoundException("no art for " + uri);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
