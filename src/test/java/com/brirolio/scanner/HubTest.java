package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The single-document hub, started as the manifest starts it, with the other apps played by the test. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    Context ctx = RuntimeEnvironment.getApplication();
    ContentResolver resolver = ctx.getContentResolver();
    ActivityController<MainActivity> hub;

    @Before public void start() {
        Ui.ar = false;
        DocStore.pages().clear();
        hub = Robolectric.buildActivity(MainActivity.class).setup();
    }

    MainActivity main() { return hub.get(); }

    LinearLayout rows() { return main().findViewById(R.id.pagesBox); }

    String rowText(int i, int id) { return ((TextView) rows().getChildAt(i).findViewById(id)).getText().toString(); }

    /** The user confirms the crop screen that the hub opened, and comes back to the hub. */
    void cropAndReturn() throws Exception {
        Intent crop = shadowOf(main()).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Kit.until(() -> c.cropView.getQuad()[0] > 100); // the page's corners are found
        Kit.tap(c.getWindow().getDecorView(), "Confirm");
        Kit.until(c::isFinishing);
        hub.pause();
        shadowOf(main()).receiveResult(crop, shadowOf(c).getResultCode(), null);
        hub.resume();
    }

    Uri cameraOutput() {
        main().findViewById(R.id.btnCamera).performClick();
        Intent cam = shadowOf(main()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        return cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    /** The camera app writes its photo through the Uri it was given. */
    void shoot(Uri out) throws Exception {
        try (OutputStream o = resolver.openOutputStream(out); FileInputStream in = new FileInputStream(Kit.photo(ctx, "CAMERA"))) {
            in.transferTo(o);
        }
    }

    @Test public void cameraPhotoGoesThroughCropIntoTheList() throws Exception {
        assertEquals(View.VISIBLE, main().findViewById(R.id.emptyBox).getVisibility());
        Uri out = cameraOutput();
        shoot(out);
        shadowOf(main()).receiveResult(shadowOf(main()).peekNextStartedActivity(), Activity.RESULT_OK, null);
        cropAndReturn();
        assertEquals(1, rows().getChildCount());
        assertEquals("Page 1", rowText(0, R.id.label));
        assertTrue(rowText(0, R.id.meta), rowText(0, R.id.meta).matches("6[4-7]\\d × 9[0-3]\\d"));
        assertEquals(View.GONE, main().findViewById(R.id.emptyBox).getVisibility());
        assertEquals(View.VISIBLE, main().findViewById(R.id.saveRow).getVisibility());
    }

    @Test public void lostCameraResultIsRecoveredOnResume() throws Exception {
        shoot(cameraOutput());
        hub.pause().stop().destroy();
        hub = Robolectric.buildActivity(MainActivity.class).setup();
        cropAndReturn();
        assertEquals("Page 1", rowText(0, R.id.label));
    }

    @Test public void noCameraAppGivesAMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main().findViewById(R.id.btnCamera).performClick();
        assertEquals(ctx.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test public void galleryPickGoesThroughCropIntoTheList() throws Exception {
        main().findViewById(R.id.btnGallery).performClick();
        Intent chooser = shadowOf(main()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        shadowOf(main()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Kit.picked(ctx, Kit.photo(ctx, "GALLERY"))));
        cropAndReturn();
        assertEquals(1, DocStore.pages().size());
        assertEquals("Page 1", rowText(0, R.id.label));
    }

    /** Pages already in the hub's list, as crop leaves them. */
    void pages(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            File f = Kit.page(ctx, false, "PAGE " + (i + 1));
            DocStore.add(new DocStore.Page(f, ImageProc.loadScaled(f, 400), 660, 920));
        }
        hub.pause().resume();
    }

    @Test public void deleteRemovesOnePageAndItsFile() throws Exception {
        pages(2);
        File first = DocStore.pages().get(0).file;
        rows().getChildAt(0).findViewById(R.id.btnDelete).performClick();
        assertEquals(1, rows().getChildCount());
        assertFalse(first.exists());
        assertEquals("Page 1", rowText(0, R.id.label));
        assertEquals(ctx.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test public void clearAllAsksFirst() throws Exception {
        pages(2);
        main().findViewById(R.id.btnClear).performClick();
        Kit.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, rows().getChildCount());
        main().findViewById(R.id.btnClear).performClick();
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows().getChildCount());
        assertEquals(View.VISIBLE, main().findViewById(R.id.emptyBox).getVisibility());
        assertEquals(View.GONE, main().findViewById(R.id.btnClear).getVisibility());
    }

    /** Downloads as MediaStore keeps them: each inserted item's bytes, by its Uri. */
    Map<Uri, ByteArrayOutputStream> downloads(int n) {
        Map<Uri, ByteArrayOutputStream> files = new HashMap<>();
        for (int i = 1; i <= n; i++) {
            Uri u = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + i);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            files.put(u, bytes);
            shadowOf(resolver).registerOutputStream(u, bytes);
        }
        return files;
    }

    @Test public void saveJpgWritesEachPageIntoDownloadsAndOffersShare() throws Exception {
        pages(2);
        Map<Uri, ByteArrayOutputStream> files = downloads(2);
        main().findViewById(R.id.btnSaveJpg).performClick();
        Kit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Kit.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Images saved") != null);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        assertEquals(2, inserts.size());
        for (ShadowContentResolver.InsertStatement s : inserts) {
            assertEquals("Download/Scanner", s.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
            assertEquals("image/jpeg", s.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        }
        for (int i = 0; i < 2; i++) {
            byte[] saved = files.get(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + (i + 1))).toByteArray();
            assertEquals(DocStore.pages().get(i).file.length(), saved.length);
        }
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(main()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test public void ocrOfAPageShowsItsTextAndCopiesIt() throws Exception {
        File f = Kit.page(ctx, false, "\u0645\u0631\u062d\u0628\u0627 \u0628\u0627\u0644\u0639\u0627\u0644\u0645");
        DocStore.add(new DocStore.Page(f, null, 660, 920));
        hub.pause().resume();
        rows().getChildAt(0).findViewById(R.id.btnOcr).performClick();
        Intent i = shadowOf(main()).getNextStartedActivity();
        assertEquals(f.getPath(), i.getStringExtra("path"));
        OcrActivity a = Robolectric.buildActivity(OcrActivity.class, i).setup().get();
        TextView text = a.findViewById(R.id.tvText);
        Kit.until(() -> a.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertTrue(text.getText().toString(), text.getText().toString().contains("\u0645\u0631\u062d\u0628\u0627"));
        a.findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
    }

    void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) { shadowOf(cm).setDefaultNetworkActive(false); shadowOf(cm).setActiveNetworkInfo(null); return; }
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    @Test public void smartScanImportsThePickedPages() throws Exception {
        network(true);
        main().findViewById(R.id.btnSmart).performClick();
        assertEquals(14, shadowOf(main()).getLastIntentSenderRequest().requestCode);
        ClipData clip = ClipData.newRawUri("", Kit.picked(ctx, Kit.page(ctx, false, "ONE")));
        clip.addItem(new ClipData.Item(Kit.picked(ctx, Kit.page(ctx, false, "TWO"))));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(main()).callOnActivityResult(14, Activity.RESULT_OK, result);
        Kit.until(() -> rows().getChildCount() == 2);
        assertEquals("Page 2", rowText(1, R.id.label));
        assertEquals("660 × 920", rowText(1, R.id.meta));

        main().findViewById(R.id.btnSmart).performClick();
        shadowOf(main()).callOnActivityResult(14, Activity.RESULT_OK, new Intent());
        Kit.until(() -> ctx.getString(R.string.smart_empty).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(main()).setThrowIntentSenderException(true); // the scanner can't start
        main().findViewById(R.id.btnSmart).performClick();
        assertEquals(ctx.getString(R.string.smart_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test public void smartScanOfflineOffersTheNormalCamera() {
        network(false);
        main().findViewById(R.id.btnSmart).performClick();
        assertNotNull(Kit.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ctx.getString(R.string.smart_need_net)));
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main()).getNextStartedActivity().getAction());
    }
}
