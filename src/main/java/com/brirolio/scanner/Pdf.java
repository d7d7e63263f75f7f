/*
 * Turns a stored document into a PDF file and can copy that file into the public Downloads
 * collection. build decodes each page image, then scales it to fit and centres it inside a margin
 * on a fixed A4-size page. It writes the result into FileProvider's share folder. saveToDownloads
 * then streams that file into a new MediaStore entry.
 */
package com.brirolio.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Builds a PDF from a document's page images using the platform PdfDocument.
public class Pdf {

    // A4 at 150 dpi.
    static final int PW = 1240, PH = 1754, MARGIN = 40;

    public static File build(Context ctx, Store.Doc doc, String fileName) throws Exception {
        PdfDocument pdf = new PdfDocument();
        // Counts only the pages actually drawn, so a page whose image fails to decode is skipped
        // without leaving a gap in the page numbers.
        int n = 0;
        for (String page : doc.pages) {
            File f = new File(doc.dir, page);
            Bitmap img = Img.decode(f, 1800);
            if (img == null) continue;
            PdfDocument.Page p = pdf.startPage(new PdfDocument.PageInfo.Builder(PW, PH, ++n).create());
            Canvas c = p.getCanvas();
            c.drawColor(Color.WHITE);
            RectF box = new RectF(MARGIN, MARGIN, PW - MARGIN, PH - MARGIN);
            // The image is scaled evenly to fit the 1160 by 1674 box: a 1000 by 2000 image gets
            // min(1.16, 0.837) = 0.837 and becomes about 837 by 1674.
            float scale = Math.min(box.width() / img.getWidth(), box.height() / img.getHeight());
            float w = img.getWidth() * scale, h = img.getHeight() * scale;
            Rect src = new Rect(0, 0, img.getWidth(), img.getHeight());
            // Centring that example on (620, 877) puts its left edge near 201.5 and its top edge
            // at 40, so it touches the top and bottom margins.
            RectF dst = new RectF(
                box.centerX() - w / 2, box.centerY() - h / 2,
                box.centerX() + w / 2, box.centerY() + h / 2);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(img, src, dst, paint);
            pdf.finishPage(p);
            // Each source bitmap is recycled once drawn, so only one page image is held in memory
            // at a time.
            img.recycle();
        }
        File out = FileProvider.newFile(ctx, fileName);
        // Every started page has already been finished by this point, as writeTo requires; both
        // close after the write, also when it fails.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            pdf.writeTo(fos);
        } finally {
            pdf.close();
        }
        return out;
    }

    /** Copy the built PDF into public Downloads (API 29+). Returns the content URI or null. */
    public static String saveToDownloads(Context ctx, File src, String name) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so older devices get
        // null.
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // A null insert, or any exception while copying, gives null in place of a URI string;
            // a failed copy takes its Downloads entry away again.
            if (uri == null) return null;
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                 InputStream in = new FileInputStream(src)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Exception e) {
                ctx.getContentResolver().delete(uri, null, null);
                return null;
            }
            return uri.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
