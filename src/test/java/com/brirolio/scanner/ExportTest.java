package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** PDF export from a document (Share, Save, the PDF tool) and from the hub, and the provider that shares it. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    Context ctx = RuntimeEnvironment.getApplication();
    ContentResolver resolver = ctx.getContentResolver();

    @Before public void english() { Ui.ar = false; DocStore.pages().clear(); }

    DocActivity doc(int pages) throws Exception {
        return Robolectric.buildActivity(DocActivity.class,
                new Intent(ctx, DocActivity.class).putExtra("doc", Kit.doc(ctx, pages).id)).setup().get();
    }

    static int pdfPages(byte[] pdf) throws Exception {
        try (PDDocument d = Loader.loadPDF(pdf)) { return d.getNumberOfPages(); }
    }

    /** The share target opens the Uri it was handed, as another app would. */
    Uri shared(DocActivity a) throws Exception {
        Kit.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test public void shareHandsOutTheBuiltPdfThroughTheProvider() throws Exception {
        DocActivity a = doc(2);
        Kit.tap(a.getWindow().getDecorView(), "Share");
        Uri uri = shared(a);
        byte[] pdf;
        try (InputStream in = resolver.openInputStream(uri)) { pdf = in.readAllBytes(); }
        assertEquals(2, pdfPages(pdf));
        assertEquals("application/pdf", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(uri.getLastPathSegment(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void providerRefusesPathsThatLeaveItsFolder() {
        for (String bad : new String[]{"content://com.brirolio.scanner.files/..", "content://com.brirolio.scanner.files/x%2F..%2F..%2Fshared_prefs%2Fui.xml"}) {
            Uri u = Uri.parse(bad);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(u));
            assertNull(resolver.getType(u));
            assertNull(resolver.query(u, null, null, null, null));
        }
    }

    ByteArrayOutputStream download() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), bytes);
        return bytes;
    }

    @Test public void pdfToolOffersShareOrSaveAndSaveWritesToDownloads() throws Exception {
        DocActivity a = doc(3);
        ByteArrayOutputStream saved = download();
        Kit.tap(a.getWindow().getDecorView(), "PDF file");
        Kit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
        assertEquals("application/pdf", shadowOf(resolver).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(3, pdfPages(saved.toByteArray()));
    }

    @Test public void emptyDocumentHasNoPagesToExport() throws Exception {
        DocActivity a = doc(0);
        Kit.tap(a.getWindow().getDecorView(), "Save");
        assertEquals("No pages", ShadowToast.getTextOfLatestToast());
    }

    @Test public void hubSavePdfWritesOnePageAPageIntoDownloadsScanner() throws Exception {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 2; i++) DocStore.add(new DocStore.Page(Kit.page(ctx, false, "P" + i), null, 660, 920));
        ByteArrayOutputStream saved = download();
        hub.findViewById(R.id.btnSavePdf).performClick();
        Kit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Kit.text(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ctx.getString(R.string.saved_pdf)) != null);
        assertEquals("Download/Scanner", shadowOf(resolver).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(2, pdfPages(saved.toByteArray()));
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
