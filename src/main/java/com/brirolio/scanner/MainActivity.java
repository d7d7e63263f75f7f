/*
 * Collects page images from the camera, a gallery pick or the ML Kit document scanner, lists the
 * pages held in DocStore and exports them on background threads. Camera and gallery images go
 * through openCrop to CropActivity, while scanner pages are imported directly by
 * importSmartResult. The file path being captured or cropped is kept in pendingCapture and also in
 * the "pending" preference, which outlives the process, so onResume can recover a capture whose
 * result was not delivered. expectingCrop stops onResume from acting on that path while the crop
 * screen is open. Background jobs post back through the main-thread handler, then re-read DocStore
 * with render.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Hub: add pages (Camera / Gallery / Smart scan), view thumbnails, export all to a
 *  single PDF or JPG set. State lives in {@link DocStore} (survives the Activity). */
public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult dispatches on, for both startActivityForResult and
     * startIntentSenderForResult; each must stay distinct.
     */
    private static final int REQ_CAMERA = 11;
    private static final int REQ_GALLERY = 12;
    private static final int REQ_CROP = 13;
    private static final int REQ_SMART = 14;

    private LinearLayout pagesBox, emptyBox, saveRow;
    private TextView btnClear;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AlertDialog progress;
    /**
     * In-memory copy of the camera target; onActivityResult uses the "pending" preference instead
     * whenever that is set.
     */
    private File pendingCapture;
    private SharedPreferences prefs;
    /**
     * True from openCrop until the REQ_CROP result arrives; while set, onResume leaves the pending
     * path alone, because that path is the image being cropped.
     */
    private boolean expectingCrop = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // The "pending" key in this preferences file is the copy of pendingCapture that survives
        // the Activity being destroyed.
        prefs = getSharedPreferences("scanner", MODE_PRIVATE);
        pagesBox = findViewById(R.id.pagesBox);
        emptyBox = findViewById(R.id.emptyBox);
        saveRow = findViewById(R.id.saveRow);
        btnClear = findViewById(R.id.btnClear);

        findViewById(R.id.btnCamera).setOnClickListener(v -> takePhoto());
        findViewById(R.id.btnGallery).setOnClickListener(v -> pickImage());
        findViewById(R.id.btnSmart).setOnClickListener(v -> smartScan());
        findViewById(R.id.btnSavePdf).setOnClickListener(v -> savePdf());
        findViewById(R.id.btnSaveJpg).setOnClickListener(v -> saveJpg());
        btnClear.setOnClickListener(v -> confirmClear());
    }

    private void setPending(String path) {
        // apply() persists asynchronously, but the in-memory value is visible to takePending at
        // once.
        prefs.edit().putString("pending", path).apply();
    }

    private String takePending() {
        // Read-and-clear: returns the saved path or null and removes it, so a given pending file
        // is acted on only once.
        String s = prefs.getString("pending", null);
        if (s != null) prefs.edit().remove("pending").apply();
        return s;
    }

    @Override protected void onResume() {
        super.onResume();
        render();
        if (!expectingCrop) {
            // A captured photo's result may have been lost while the camera app was in the foreground.
            // Recover it from the pending path saved before launching the camera.
            String p = takePending();
            if (p != null) {
                File f = new File(p);
                // An absent or empty file means the camera wrote nothing; its path is already
                // cleared, so it is simply dropped.
                if (f.exists() && f.length() > 0) openCrop(f);
            }
        }
    }

    private void toast(int strRes) { Toast.makeText(this, strRes, Toast.LENGTH_SHORT).show(); }

    // ---------- add pages ----------
    private void takePhoto() {
        try {
            // The millisecond timestamp in the name keeps successive captures from overwriting
            // each other.
            pendingCapture = FileProvider.newFile(this, "cap_" + System.currentTimeMillis() + ".jpg");
            Uri u = FileProvider.uriFor(this, pendingCapture);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, u);
            // Grant flags cover the intent's data and ClipData but not extras, so the output uri
            // is also placed in ClipData for the camera app to write to it.
            i.setClipData(ClipData.newRawUri("", u));
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Saved before launching so the target can still be found if pendingCapture is gone
            // when the camera returns.
            setPending(pendingCapture.getAbsolutePath());
            startActivityForResult(i, REQ_CAMERA);
        } catch (ActivityNotFoundException e) { toast(R.string.no_camera);
        } catch (Exception e) { toast(R.string.save_failed); }
    }

    private void pickImage() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, getString(R.string.btn_gallery)), REQ_GALLERY);
        } catch (Exception e) { toast(R.string.save_failed); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The result code is not checked: a non-empty file counts as a capture, and a cancelled or
        // empty one is deleted.
        if (req == REQ_CAMERA) {
            File target = pendingCapture;
            String p = takePending();
            // The stored path takes precedence over the field.
            if (p != null) target = new File(p);
            if (target != null && target.exists() && target.length() > 0) {
                openCrop(target);
            } else if (target != null) {
                target.delete();
            }
            pendingCapture = null;
        } else if (req == REQ_CROP) {
            expectingCrop = false;
            // Clears the path openCrop saved, so the next onResume does not reopen this image.
            takePending();
            // render() runs from onResume once the crop screen closes
        } else if (req == REQ_SMART) {
            if (res == RESULT_OK && data != null) importSmartResult(data);
        } else if (req == REQ_GALLERY && res == RESULT_OK && data != null && data.getData() != null) {
            File copy = copyToCache(data.getData());
            if (copy != null) openCrop(copy); else toast(R.string.save_failed);
        }
    }

    /** Cheap check: is a data-capable network reachable right now? Never throws. */
    private boolean hasNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            // Checks only that the active network declares internet capability, not that it has
            // been validated.
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return false; }
    }

    /** Launch Google's ML Kit document scanner. Without a network the user is offered the
     *  normal camera instead; any failure to start the scanner only shows a toast. */
    private void smartScan() {
        if (!hasNetwork()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.smart_title).setMessage(R.string.smart_need_net)
                    .setPositiveButton(R.string.smart_use_normal, (d, w) -> takePhoto())
                    .setNegativeButton(R.string.cancel, null).show();
            return;
        }
        try {
            // Up to 20 pages, JPEG output, full scanner mode, with the scanner's own gallery
            // import enabled; importSmartResult reads each page's image uri.
            GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                    .setGalleryImportAllowed(true)
                    .setPageLimit(20)
                    .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                    .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                    .build();
            // getStartScanIntent completes asynchronously; the scan screen is launched from the
            // success callback and its result arrives in onActivityResult as REQ_SMART.
            GmsDocumentScanning.getClient(options)
                    .getStartScanIntent(this)
                    .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                        @Override public void onSuccess(IntentSender sender) {
                            try { startIntentSenderForResult(sender, REQ_SMART, null, 0, 0, 0); }
                            catch (Exception e) { toast(R.string.smart_failed); }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(Exception e) { toast(R.string.smart_unavailable); }
                    });
        } catch (Throwable t) { toast(R.string.smart_unavailable); }
    }

    /** Import the JPEGs returned by the smart scanner as ready pages, off the UI thread.
     *  An error stops the import; pages added before it are kept. */
    private void importSmartResult(Intent data) {
        // The dialog cannot be cancelled; only the block posted at the end of the thread dismisses
        // it.
        showProgress();
        new Thread(() -> {
            int added = 0;
            try {
                GmsDocumentScanningResult res = GmsDocumentScanningResult.fromActivityResultIntent(data);
                if (res != null && res.getPages() != null) {
                    // A page with no uri, a failed copy, a non-positive size or no thumbnail is
                    // skipped and the loop goes on; only a thrown error ends it early.
                    for (int i = 0; i < res.getPages().size(); i++) {
                        Uri u = res.getPages().get(i).getImageUri();
                        if (u == null) continue;
                        // The page index in the name keeps files distinct when several are copied
                        // within one millisecond, e.g. smart_<t>_0.jpg and smart_<t>_1.jpg.
                        File dst = FileProvider.newFile(this, "smart_" + System.currentTimeMillis() + "_" + i + ".jpg");
                        if (!copyUri(u, dst)) continue;
                        // sz[0] and sz[1] become the page's w and h, shown by render as "w × h".
                        int[] sz = ImageProc.sizeOf(dst);
                        if (sz[0] <= 0 || sz[1] <= 0) continue;
                        // This bitmap becomes the page's thumbnail in the list; the full image
                        // stays on disk for OCR and export.
                        Bitmap th = ImageProc.loadScaled(dst, 400);
                        if (th == null) continue;
                        DocStore.add(new DocStore.Page(dst, th, sz[0], sz[1]));
                        added++;
                    }
                }
            } catch (Throwable t) { /* import stopped - report what was added below */ }
            // Copied into a final local so the posted lambda can read it.
            final int count = added;
            ui.post(() -> {
                hideProgress();
                render();
                // A toast appears only when nothing was added; a partial import shows only in the
                // refreshed list.
                if (count == 0) toast(R.string.smart_empty);
            });
        }).start();
    }

    /** Stream a content uri into a FileProvider file; true only if non-empty bytes were written. */
    private boolean copyUri(Uri src, File dst) {
        // Unlike copyToCache, an empty result counts as failure here.
        InputStream in = null; FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(src);
            if (in == null) return false;
            out = new FileOutputStream(dst);
            // Copies in 64 KiB chunks until read stops returning a positive count.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // FileOutputStream does not buffer, so the length already reflects every write before
            // the streams are closed.
            return dst.length() > 0;
        } catch (Exception e) { return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (out != null) out.close(); } catch (Exception ignore) {}
        }
    }

    /** Copy a gallery uri into a cache file. */
    private File copyToCache(Uri uri) {
        try {
            File f = FileProvider.newFile(this, "gal_" + System.currentTimeMillis() + ".jpg");
            // Try-with-resources closes both streams; a null input stream returns null without
            // touching the output.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                try (FileOutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            return f;
        } catch (Exception e) { return null; }
    }

    private void openCrop(File f) {
        // The path is saved as pending and expectingCrop is set before launch; the REQ_CROP result
        // clears both.
        setPending(f.getAbsolutePath());
        expectingCrop = true;
        Intent i = new Intent(this, CropActivity.class);
        // The crop screen receives an absolute path under the "file" extra.
        i.putExtra("file", f.getAbsolutePath());
        startActivityForResult(i, REQ_CROP);
    }

    // ---------- render ----------
    private void render() {
        // Rebuilds every row from DocStore on each call; the save row and clear button show only
        // when at least one page exists.
        pagesBox.removeAllViews();
        List<DocStore.Page> pages = DocStore.pages();
        boolean has = !pages.isEmpty();
        emptyBox.setVisibility(has ? View.GONE : View.VISIBLE);
        saveRow.setVisibility(has ? View.VISIBLE : View.GONE);
        btnClear.setVisibility(has ? View.VISIBLE : View.GONE);

        LayoutInflater inf = LayoutInflater.from(this);
        for (int idx = 0; idx < pages.size(); idx++) {
            // index is the page's position at render time; delete calls render right after remove,
            // so the rows are renumbered and their captured indexes match the store again.
            final int index = idx;
            final DocStore.Page p = pages.get(idx);
            View row = inf.inflate(R.layout.item_page, pagesBox, false);
            ImageView img = row.findViewById(R.id.thumb);
            // A recycled thumbnail is skipped, leaving the image empty, since drawing a recycled
            // bitmap throws.
            if (p.thumb != null && !p.thumb.isRecycled()) img.setImageBitmap(p.thumb);
            ((TextView) row.findViewById(R.id.label)).setText(getString(R.string.page_label, index + 1));
            ((TextView) row.findViewById(R.id.meta)).setText(p.w + " × " + p.h);
            row.findViewById(R.id.btnOcr).setOnClickListener(v -> {
                Intent oi = new Intent(this, OcrActivity.class);
                // OCR runs on the full-size page file, passed by absolute path under "path".
                oi.putExtra("path", p.file.getAbsolutePath());
                startActivity(oi);
            });
            row.findViewById(R.id.btnDelete).setOnClickListener(v -> {
                DocStore.remove(index);
                render();
                toast(R.string.deleted);
            });
            pagesBox.addView(row);
        }
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.clear_confirm)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // DocStore.clear runs only after the user confirms.
                    DocStore.clear();
                    render();
                    toast(R.string.cleared);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ---------- export ----------
    private void showProgress() {
        // A dialog already showing is reused, so overlapping jobs share one and the first
        // hideProgress dismisses it for all.
        if (progress != null && progress.isShowing()) return;
        progress = new AlertDialog.Builder(this).setMessage(R.string.processing)
                .setCancelable(false).create();
        progress.show();
    }

    private void hideProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
    }

    private void savePdf() {
        // The worker gets its own copy of the list, so removing or clearing pages on the UI thread
        // during export does not change which pages are written.
        final List<DocStore.Page> pages = new ArrayList<>(DocStore.pages());
        if (pages.isEmpty()) return;
        showProgress();
        new Thread(() -> {
            Uri uri;
            // Any exception from the exporter becomes a null uri, which the posted block reports
            // with the save_failed toast.
            try { uri = Exporter.exportPdf(getApplicationContext(), pages); }
            catch (Exception e) { uri = null; }
            final Uri u = uri;
            // Dialogs and toasts must run on the main thread, hence the post through ui.
            ui.post(() -> { hideProgress(); if (u == null) toast(R.string.save_failed);
                else showSaved(R.string.saved_pdf, u, "application/pdf"); });
        }).start();
    }

    private void saveJpg() {
        final List<DocStore.Page> pages = new ArrayList<>(DocStore.pages());
        if (pages.isEmpty()) return;
        showProgress();
        new Thread(() -> {
            List<Uri> uris;
            // A null or an empty list from the exporter both count as failure.
            try { uris = Exporter.exportJpgs(getApplicationContext(), pages); }
            catch (Exception e) { uris = null; }
            final List<Uri> us = uris;
            ui.post(() -> { hideProgress(); if (us == null || us.isEmpty()) toast(R.string.save_failed);
                else showSavedMulti(R.string.saved_jpg, us); });
        }).start();
    }

    private void showSaved(int title, Uri uri, String mime) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.saved_where)
                .setPositiveButton(R.string.btn_share, (d, w) -> share(uri, mime))
                .setNegativeButton(R.string.btn_done, null).show();
    }

    private void showSavedMulti(int title, List<Uri> uris) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.saved_where)
                .setPositiveButton(R.string.btn_share, (d, w) -> shareMulti(uris))
                .setNegativeButton(R.string.btn_done, null).show();
    }

    private void share(Uri uri, String mime) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, getString(R.string.btn_share)));
    }

    private void shareMulti(List<Uri> uris) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("image/jpeg");
        // putParcelableArrayListExtra needs an ArrayList, so the exporter's list is copied into
        // one.
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, getString(R.string.btn_share)));
    }
}
