package com.brirolio.scanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Minimal content:// provider that serves a cache directory (cacheDir/share).
 *
 * Security: all file names are resolved strictly inside shareDir(); any name
 * containing path separators or ".." is rejected (returns null) to prevent
 * path-traversal reads/writes outside the share directory.
 */
public class FileProvider extends ContentProvider {
    /**
     * Every URI built by uriFor uses this authority.
     */
    public static final String AUTHORITY = "com.brirolio.scanner.files";

    public static File shareDir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "share");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * The name is not checked here; it is joined to shareDir as given.
     */
    public static File newFile(Context ctx, String name) {
        return new File(shareDir(ctx), name);
    }

    public static Uri uriFor(Context ctx, File f) {
        // Only the file name goes into the URI, so resolve finds the file only if it sits directly
        // in shareDir.
        return Uri.parse("content://" + AUTHORITY + "/" + f.getName());
    }

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        // The last segment arrives decoded, so an encoded slash shows up here as "/".
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(shareDir(getContext()), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The mode string maps as ContentResolver defines it: "r" reads an existing file only,
        // "w" creates and truncates, and "rw", "rwt" and "wa" as their letters say.
        int flags = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(f, flags);
    }

    @Override
    public String getType(Uri uri) {
        File f = resolve(uri);
        if (f == null) return null;
        String n = f.getName().toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = resolve(uri);
        if (f == null) return null;
        // A null projection returns the two columns share targets ask for: name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    /**
     * The provider refuses inserts, deletes and updates; files are only created through newFile
     * and the exporter.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
