/*
 * Serves files from the app's files/export folder to other apps through content Uris, opened
 * read-only. It keeps no table data, so query, insert, update and delete do nothing.
 */
package com.brirolio.scanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** يوفّر ملف الـ PDF (في files/export) عبر content:// عشان يتبعت للبرامج الأخرى (مشاركة). */
public class FileProv extends ContentProvider {
    public static final String AUTH = "com.brirolio.scanner.files";
    @Override public boolean onCreate() { return true; }

    public static Uri uriFor(String name) {
        return Uri.parse("content://" + AUTH + "/export/" + name);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File dir = new File(getContext().getFilesDir(), "export");
        // only the bare file name, so the path cannot leave the export folder
        File f = new File(dir, new File(name).getName());
        // Opened read-only; a name with no matching file makes the open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // A name ending in .pdf reports application/pdf; any other name, or a Uri with no path
        // segment, reports a generic binary type.
        return (n != null && n.endsWith(".pdf")) ? "application/pdf" : "application/octet-stream";
    }
    /**
     * Table operations are not supported: queries return null and changes affect zero rows.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] sa, String so) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] sa) { return 0; }
    @Override public int update(Uri u, ContentValues c, String s, String[] sa) { return 0; }
}
