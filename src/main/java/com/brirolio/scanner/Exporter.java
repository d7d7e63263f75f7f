/*
 * Turns pages into output files: either one PDF that draws each page's JPEG centered on an A4
 * canvas, or one JPEG copy per page. On API 29 and above each file is inserted under
 * Downloads/Scanner through MediaStore, and a write that fails deletes the entry it just made. On
 * older APIs the file goes to the cache share directory and is returned as a FileProvider content
 * URI. Both methods name files from the same timestamp and throw when nothing was produced.
 */
package com.brirolio.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Exports pages as PDF or JPEG files to Downloads (API 29+) or the share cache dir. */
public class Exporter {
    // A4 at 72 dpi
    private static final int PAGE_W = 595, PAGE_H = 842;

    /**
     * Locale.US keeps the digits ASCII on any device locale; the stamp has one-second resolution,
     * so two exports in the same second get the same base name.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /** Write a multi-page PDF. Pages are scaled (not stretched) to fit A4, centered, white bg. */
    public static Uri exportPdf(Context ctx, List<DocStore.Page> pages) throws Exception {
        if (pages.isEmpty()) throw new Exception("empty");
        PdfDocument doc = new PdfDocument();
        Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        try {
            for (int i = 0; i < pages.size(); i++) {
                Bitmap bmp = ImageProc.loadScaled(pages.get(i).file, 2400);
                // A page whose file can't be decoded is left out, but later pages keep their i + 1
                // numbers, so the PDF page numbers then have a gap.
                if (bmp == null) continue;
                PdfDocument.Page pg = doc.startPage(
                        new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, i + 1).create());
                Canvas c = pg.getCanvas();
                c.drawColor(Color.WHITE);
                // Uniform scale fits the whole image: a 1200x1600 bitmap gets min(0.496, 0.526) =
                // 0.496, so it draws at 595 x 793 with about 24 points of white above and below.
                float sc = Math.min((float) PAGE_W / bmp.getWidth(), (float) PAGE_H / bmp.getHeight());
                float dw = bmp.getWidth() * sc, dh = bmp.getHeight() * sc;
                RectF dst = new RectF((PAGE_W - dw) / 2f, (PAGE_H - dh) / 2f,
                        (PAGE_W + dw) / 2f, (PAGE_H + dh) / 2f);
                c.drawBitmap(bmp, null, dst, bmpPaint);
                doc.finishPage(pg);
                // Recycling right after the page is finished keeps only one decoded bitmap in
                // memory at a time.
                bmp.recycle();
            }

            String name = "scan_" + stamp() + ".pdf";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Scanner");
                Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("insert failed");
                try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                    doc.writeTo(os);
                } catch (Exception e) {
                    // A failed write takes its empty Downloads entry away again.
                    ctx.getContentResolver().delete(uri, null, null);
                    throw e;
                }
                return uri;
            } else {
                File dir = FileProvider.shareDir(ctx);
                File f = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(f)) {
                    doc.writeTo(os);
                }
                return FileProvider.uriFor(ctx, f);
            }
        } finally {
            // Runs on every return and exception, including the insert failure above.
            doc.close();
        }
    }

    /** Copy each page to Download/Scanner (or share dir on old APIs). Returns one URI per file saved. */
    public static List<Uri> exportJpgs(Context ctx, List<DocStore.Page> pages) throws Exception {
        List<Uri> out = new ArrayList<>();
        String base = "scan_" + stamp();
        for (int i = 0; i < pages.size(); i++) {
            File src = pages.get(i).file; // JPEG already on disk
            if (src == null || !src.exists()) continue;
            // One page gives scan_<stamp>.jpg; three give suffixes _1 to _3 from list positions,
            // so a skipped missing file leaves a gap in the suffixes.
            String name = (pages.size() == 1 ? base : base + "_" + (i + 1)) + ".jpg";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Scanner");
                Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null insert skips this page without throwing; only the final empty check
                // reports it.
                if (uri != null) {
                    try {
                        copy(src, ctx.getContentResolver().openOutputStream(uri));
                    } catch (Exception e) {
                        // As for the PDF, a failed copy takes its Downloads entry away again.
                        ctx.getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                    out.add(uri);
                }
            } else {
                File dir = FileProvider.shareDir(ctx);
                File dst = new File(dir, name);
                copy(src, new FileOutputStream(dst));
                out.add(FileProvider.uriFor(ctx, dst));
            }
        }
        // Reached only when every page was skipped; files saved before an exception above stay in
        // place.
        if (out.isEmpty()) throw new Exception("nothing saved");
        return out;
    }

    /** Copies the file into the stream, then closes both, also when the copy fails. */
    private static void copy(File src, OutputStream os) throws Exception {
        byte[] buf = new byte[65536];
        // Listing os as a resource closes it too, after the input stream, and even when opening
        // the input file throws.
        try (os; FileInputStream in = new FileInputStream(src)) {
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
    }
}
