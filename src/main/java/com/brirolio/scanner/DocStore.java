/*
 * Holds one static, process-wide list of pages, each a JPEG file with its thumbnail and size;
 * pages() hands out the live list itself, and removing a page also deletes its file, which clear
 * relies on by removing pages from the end one at a time.
 */
package com.brirolio.scanner;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Shared in-memory store of pages for the current document. */
public class DocStore {
    public static class Page {
        public final File file;   // JPEG on disk in cacheDir/pages
        public final Bitmap thumb; // small thumbnail version
        public final int w, h;
        public Page(File f, Bitmap t, int w, int h) { file = f; thumb = t; this.w = w; this.h = h; }
    }

    private static final List<Page> PAGES = new ArrayList<>();

    public static List<Page> pages() { return PAGES; }

    public static void add(Page p) { PAGES.add(p); }

    public static void remove(int index) {
        if (index >= 0 && index < PAGES.size()) {
            Page p = PAGES.remove(index);
            if (p.file != null) p.file.delete();
        }
    }

    public static void clear() {
        while (!PAGES.isEmpty()) remove(PAGES.size() - 1);
    }
}
