/*
 * Keeps each document as a folder under files/docs, holding page JPEGs and a meta.json with the
 * title, creation time and ordered page names. Every page change (add, remove, move) edits the
 * in-memory Doc first and then rewrites meta.json through save, so the file follows the list. load
 * rebuilds a Doc from meta.json and falls back to scanning for .jpg files when that gives no
 * pages. list loads every folder and sorts the documents newest first.
 */
package com.brirolio.scanner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// File-based document store. Each document is a folder in app-internal storage:
//   files/docs/<id>/  ->  meta.json plus the page JPEGs
public class Store {

    public static class Doc {
        public String id;
        public String title;       // "" = unnamed
        public long created;
        /**
         * The list order is the page order, and its entries are file names inside dir.
         */
        public List<String> pages = new ArrayList<String>(); // file names in order
        public File dir;
    }

    public static File root(Context ctx) {
        File r = new File(ctx.getFilesDir(), "docs");
        if (!r.exists()) r.mkdirs();
        return r;
    }

    public static List<Doc> list(Context ctx) {
        List<Doc> out = new ArrayList<Doc>();
        File r = root(ctx);
        File[] kids = r.listFiles();
        if (kids == null) return out;
        for (File k : kids) {
            if (!k.isDirectory()) continue;
            Doc d = load(ctx, k.getName());
            // Folders that load with no pages are left out of the list.
            if (d != null && !d.pages.isEmpty()) out.add(d);
        }
        Collections.sort(out, new Comparator<Doc>() {
            // Compares b to a, so larger created times, the newer documents, come first.
            public int compare(Doc a, Doc b) { return Long.compare(b.created, a.created); }
        });
        return out;
    }

    public static Doc create(Context ctx) {
        Doc d = new Doc();
        // The id is d followed by the current milliseconds, and it is also the folder name.
        d.id = "d" + System.currentTimeMillis();
        d.title = "";
        d.created = System.currentTimeMillis();
        d.dir = new File(root(ctx), d.id);
        d.dir.mkdirs();
        // Writes meta.json at once, so even an empty document has its title and created time on
        // disk.
        save(d);
        return d;
    }

    public static Doc load(Context ctx, String id) {
        File dir = new File(root(ctx), id);
        if (!dir.exists()) return null;
        Doc d = new Doc();
        d.id = id;
        d.dir = dir;
        // The folder's modification time is only a default; a created value in meta.json replaces
        // it.
        d.created = dir.lastModified();

        File meta = new File(dir, "meta.json");
        if (meta.exists()) {
            try {
                JSONObject j = new JSONObject(read(meta));
                d.title = j.optString("title", "");
                d.created = j.optLong("created", d.created);
                JSONArray arr = j.optJSONArray("pages");
                if (arr != null) for (int i = 0; i < arr.length(); i++) d.pages.add(arr.getString(i));
            } catch (Exception e) { /* fall through to file scan */ }
        }
        if (d.pages.isEmpty()) {
            // No pages from meta: fall back to the .jpg files on disk, sorted by name.
            File[] files = dir.listFiles();
            if (files != null) {
                List<String> found = new ArrayList<String>();
                for (File f : files) if (f.getName().endsWith(".jpg")) found.add(f.getName());
                // This is a plain string sort, so p10_0.jpg comes before p9_1.jpg.
                Collections.sort(found);
                d.pages.addAll(found);
            }
        }
        return d;
    }

    public static void save(Doc d) {
        try {
            JSONObject j = new JSONObject();
            j.put("title", d.title == null ? "" : d.title);
            j.put("created", d.created);
            JSONArray arr = new JSONArray();
            for (String p : d.pages) arr.put(p);
            j.put("pages", arr);
            try (FileOutputStream fos = new FileOutputStream(new File(d.dir, "meta.json"))) {
                fos.write(j.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    public static File pageFile(Doc d, String pageName) {
        return new File(d.dir, pageName);
    }

    /** Copy a JPEG into the doc as the next page. Returns its file name. */
    public static String addPage(Doc d, File src) throws Exception {
        // The name is p, the current milliseconds modulo 100000, an underscore and the page count
        // before adding: a time ending 1234567 with 3 pages gives p34567_3.jpg.
        String name = "p" + (System.currentTimeMillis() % 100000) + "_" + d.pages.size() + ".jpg";
        File dst = new File(d.dir, name);
        copy(src, dst);
        // The page is listed only after the copy succeeds; a failed copy throws before the list or
        // meta.json changes.
        d.pages.add(name);
        save(d);
        return name;
    }

    public static void removePage(Doc d, int index) {
        // Out-of-range indexes are ignored and nothing is written.
        if (index < 0 || index >= d.pages.size()) return;
        String name = d.pages.remove(index);
        File f = new File(d.dir, name);
        if (f.exists()) f.delete();
        save(d);
    }

    public static void movePage(Doc d, int from, int to) {
        if (from < 0 || from >= d.pages.size()) return;
        // to is clamped into the list: with 4 pages, to = 9 becomes 3 and to = -2 becomes 0, which
        // are valid positions once the page is put back.
        if (to < 0) to = 0;
        if (to >= d.pages.size()) to = d.pages.size() - 1;
        String name = d.pages.remove(from);
        d.pages.add(to, name);
        save(d);
    }

    public static void deleteDoc(Doc d) {
        File[] files = d.dir.listFiles();
        // Files are deleted first because the folder can only be removed once it is empty.
        if (files != null) for (File f : files) f.delete();
        d.dir.delete();
    }

    static void copy(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    static String read(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        // Decodes as UTF-8, the same encoding save writes.
        return new String(bos.toByteArray(), "UTF-8");
    }
}
