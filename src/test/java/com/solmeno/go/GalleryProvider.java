package com.solmeno.go;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Another app's provider, as a gallery or file manager shares through: content://AUTHORITY/PATH
 * serves the file at PATH with its name and the MIME type its name gives.
 */
public class GalleryProvider extends ContentProvider {
    static final String AUTHORITY = "com.example.gallery";

    static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(f.getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // The type is guessed from the last path segment, the file name; a name with no known
        // extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Returns one row with the name and length; a file that does not exist still gives a row,
        // with length 0.
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File f = new File(uri.getPath());
        c.addRow(new Object[] {f.getName(), f.length()});
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is asked for; a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes are not supported: insert gives null, and delete and update report no rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
