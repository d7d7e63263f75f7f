package com.brirolio.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Real inputs for the tests: photographed pages as JPEG files, and waiting on the app's threads. */
class Kit {
    /** A photo of a white page with printed lines on a blue desk, as a JPEG file. */
    static File photo(Context c, String... lines) throws Exception { return page(c, true, lines); }

    /** A white 660x920 page with printed lines, alone or on a desk around it. */
    static File page(Context c, boolean desk, String... lines) throws Exception {
        int m = desk ? 120 : 0;
        Bitmap b = Bitmap.createBitmap(660 + 2 * m, 920 + 2 * m + (desk ? 40 : 0), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.drawColor(0xFF2E4A78);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        cv.drawRect(m, m + (desk ? 20 : 0), m + 660, m + (desk ? 20 : 0) + 920, p);
        p.setColor(Color.BLACK);
        p.setTextSize(48);
        for (int i = 0; i < lines.length; i++) cv.drawText(lines[i], m + 50, m + 140 + i * 90, p);
        File f = File.createTempFile("photo", ".jpg", c.getCacheDir());
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, o); }
        return f;
    }

    /** A stored document with n pages, each a page photo. */
    static Store.Doc doc(Context c, int n) throws Exception {
        Store.Doc d = Store.create(c);
        for (int i = 0; i < n; i++) Store.addPage(d, photo(c, "PAGE " + (i + 1)));
        return d;
    }

    /** The picker's answer: a content Uri that serves the file, as a gallery app hands it back. */
    static android.net.Uri picked(Context c, File f) {
        android.net.Uri u = android.net.Uri.parse("content://media/picker/" + f.getName());
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(u, () -> {
            try { return new java.io.FileInputStream(f); } catch (Exception e) { throw new RuntimeException(e); }
        });
        return u;
    }

    /** Runs the main looper until cond holds; the app's worker threads post back to it. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a button of the dialog on screen and lets its click run. */
    static void press(int which) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible view under root whose text is t. */
    static View text(View root, String t) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && t.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = text(((ViewGroup) root).getChildAt(i), t);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps the visible view with that text, or the tool whose label it is. */
    static void tap(View root, String t) {
        View v = text(root, t);
        if (v == null) throw new AssertionError("no view shows " + t);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
