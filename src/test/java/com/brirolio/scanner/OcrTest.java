/*
 * Runs the Tesseract engine through PageActivity's "Extract text" and through OcrActivity: on
 * printed text, on a blank page, with two threads at once, and with language data that can't be
 * loaded. Ocr keeps its engine and a failure flag in static fields, which are read and reset by
 * reflection before each test, so an engine built or marked failed in one test doesn't carry into
 * the next.
 */
package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Text extraction through the real Tesseract engine, from the page screen and the hub's OCR screen. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The old engine is recycled before the field is cleared. Clearing "failed" makes the next run
     * try to load the data again.
     */
    @Before public void freshEngine() {
        Ui.ar = false;
        com.googlecode.tesseract.android.TessBaseAPI old = ReflectionHelpers.getStaticField(Ocr.class, "api");
        if (old != null) old.recycle();
        ReflectionHelpers.setStaticField(Ocr.class, "api", null);
        ReflectionHelpers.setStaticField(Ocr.class, "failed", false);
    }

    /**
     * Builds a one-page document from a Kit photo and taps "Extract text" on its page screen. The
     * result then arrives later, as a dialog or a toast.
     */
    void extract(String... lines) throws Exception {
        Store.Doc d = Store.create(ctx);
        Store.addPage(d, Kit.photo(ctx, lines));
        PageActivity pa = Robolectric.buildActivity(PageActivity.class, new Intent(ctx, PageActivity.class)
                .putExtra("doc", d.id).putExtra("index", 0)).setup().get();
        Kit.tap(pa.getWindow().getDecorView(), "Extract text");
    }

    /** Language data that the engine can't load, where the app keeps it. */
    static void breakData(File f) throws Exception {
        // Making the parent folders first lets the write succeed even when tessdata doesn't exist
        // yet.
        f.getParentFile().mkdirs();
        // The file holds 200,000 zero bytes, so it exists but isn't valid language data.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[200_000]); }
    }

    @Test public void extractTextShowsTheWordsOfThePageWithCopy() throws Exception {
        extract("HELLO WORLD", "SCANNER TEST");
        Kit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView wrapping the TextView with the recognised text.
        String text = ((TextView) ((ScrollView) shadowOf(shown).getView()).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("HELLO WORLD") && text.contains("SCANNER TEST"));
        // The positive button copies that exact text to the clipboard's first item.
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Two threads call Ocr.run at the same time on pages without a desk. Each must get back the
     * text of its own page.
     */
    @Test public void pagesReadAtOnceKeepTheirOwnText() throws Exception {
        android.graphics.Bitmap[] pages = {Img.decode(Kit.page(ctx, false, "ALPHA ONE"), 1600),
                Img.decode(Kit.page(ctx, false, "BRAVO TWO"), 1600)};
        String[] got = new String[2];
        Thread[] readers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int k = i;
            readers[i] = new Thread(() -> got[k] = Ocr.run(ctx, pages[k]));
        }
        for (Thread t : readers) t.start();
        for (Thread t : readers) t.join();
        assertEquals("ALPHA ONE", got[0]);
        assertEquals("BRAVO TWO", got[1]);
    }

    @Test public void extractTextTellsWhenNothingIsFoundOrTheEngineFails() throws Exception {
        // A page with no lines yields the "No clear text found" toast.
        extract();
        Kit.until(() -> "No clear text found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Resetting the static engine makes the next run load the now broken Arabic and English
        // data, which ends in the "OCR engine failed" toast.
        freshEngine();
        breakData(new File(ctx.getFilesDir(), "tessdata/ara.traineddata"));
        breakData(new File(ctx.getFilesDir(), "tessdata/eng.traineddata"));
        extract("HELLO");
        Kit.until(() -> "OCR engine failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    OcrActivity ocrScreen(File page) {
        return Robolectric.buildActivity(OcrActivity.class, new Intent(ctx, OcrActivity.class)
                .putExtra("path", page.getPath())).setup().get();
    }

    /**
     * On a blank page the spinner hides, the status reads ocr_empty and Copy stays disabled.
     */
    @Test public void ocrScreenStatusWhenEmptyOrFailed() throws Exception {
        OcrActivity blank = ocrScreen(Kit.page(ctx, false));
        TextView status = blank.findViewById(R.id.tvStatus);
        Kit.until(() -> blank.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertEquals(ctx.getString(R.string.ocr_empty), status.getText().toString());
        assertTrue(!blank.findViewById(R.id.btnCopy).isEnabled());

        // This breaks the Arabic data under tesseract/tessdata, a different folder from the one
        // broken above, which is the path the OCR screen's run depends on in this test.
        breakData(new File(ctx.getFilesDir(), "tesseract/tessdata/ara.traineddata"));
        OcrActivity failed = ocrScreen(Kit.page(ctx, false, "HELLO"));
        Kit.until(() -> failed.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertEquals(ctx.getString(R.string.ocr_failed), ((TextView) failed.findViewById(R.id.tvStatus)).getText().toString());
    }
}
