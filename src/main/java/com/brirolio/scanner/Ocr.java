/*
 * Runs Tesseract OCR on bitmaps using Arabic and English data, with one engine shared by the whole
 * process. ready copies the language files into files/tessdata when needed, then starts the engine
 * once and keeps it. run calls ready first, then feeds in one bitmap and clears the engine
 * afterwards, one call at a time. A failed setup is remembered, so later calls return false or null at once.
 */
package com.brirolio.scanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// Offline on-device OCR (Arabic + English) via Tesseract.
// Language data ships in assets/tessdata and is copied to app storage on first use.
public class Ocr {

    private static TessBaseAPI api;
    /**
     * Once set, this stays set: ready never tries setup again for the rest of the process.
     */
    private static boolean failed;

    public static synchronized boolean ready(Context ctx) {
        if (api != null) return true;
        if (failed) return false;
        try {
            File dir = new File(ctx.getFilesDir(), "tessdata");
            if (!dir.exists()) dir.mkdirs();
            File ar = new File(dir, "ara.traineddata");
            // A file under 1000 bytes counts as missing or damaged and is copied again from
            // assets; the same check applies to eng below. copyAsset puts only a whole copy in
            // place.
            if (!ar.exists() || ar.length() < 1000) {
                copyAsset(ctx, "tessdata/ara.traineddata", ar);
            }
            File en = new File(dir, "eng.traineddata");
            if (!en.exists() || en.length() < 1000) {
                copyAsset(ctx, "tessdata/eng.traineddata", en);
            }
            api = new TessBaseAPI();
            // datapath = .../files  (tessdata must be inside a "tessdata" subdir)
            boolean ok = api.init(ctx.getFilesDir().getAbsolutePath(), "ara+eng");
            // On init failure the engine is dropped and failed is set, so api stays null and ready
            // keeps returning false.
            if (!ok) { failed = true; api = null; return false; }
            // Mode 3 is Tesseract's fully automatic page segmentation, which finds blocks and
            // lines without further hints.
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
            api.setVariable("preserve_interword_spaces", "1");
            return true;
        } catch (Throwable t) {
            failed = true;
            return false;
        }
    }

    /** Extract text from a bitmap. Returns null if OCR is not available or fails. */
    public static synchronized String run(Context ctx, Bitmap bmp) {
        if (!ready(ctx)) return null;
        try {
            api.setImage(bmp);
            String txt = api.getUTF8Text();
            // Clearing after each call means the shared engine keeps no image or result between
            // calls.
            api.clear();
            // A null result becomes an empty string, so null from run always means the engine was
            // unavailable or threw.
            return txt == null ? "" : txt.trim();
        } catch (Throwable t) {
            return null;
        }
    }

    static void copyAsset(Context ctx, String asset, File out) throws Exception {
        File part = new File(out.getPath() + ".part");
        try (InputStream in = ctx.getAssets().open(asset);
             FileOutputStream fos = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        }
        if (!part.renameTo(out)) throw new Exception("rename " + out);
    }
}
