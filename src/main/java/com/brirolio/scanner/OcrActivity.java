/*
 * Runs Arabic OCR on the page file named by the "path" extra and shows the recognized text with
 * copy and share actions. onCreate starts runOcr on a worker thread; runOcr makes sure the
 * traineddata file is extracted, loads the image and doubles it when small, runs Tesseract and
 * posts the outcome back to the UI thread. result stays empty until text is found, and copy and
 * share do nothing while it is empty.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;

/** On-device Arabic OCR of one page image with Tesseract, using automatic page segmentation. */
public class OcrActivity extends Activity {

    private TextView tvText, tvStatus, btnCopy, btnShare;
    private ProgressBar spinner;
    /**
     * Trimmed OCR text; left empty when recognition failed or found nothing.
     */
    private String result = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_ocr);
        tvText = findViewById(R.id.tvText);
        tvStatus = findViewById(R.id.tvStatus);
        spinner = findViewById(R.id.spinner);
        btnCopy = findViewById(R.id.btnCopy);
        btnShare = findViewById(R.id.btnShare);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        btnCopy.setOnClickListener(v -> copy());
        btnShare.setOnClickListener(v -> share());

        String path = getIntent().getStringExtra("path");
        // Without a path the screen closes at once and no OCR thread starts.
        if (path == null) { finish(); return; }
        File f = new File(path);
        new Thread(() -> runOcr(f)).start();
    }

    /** Extract bundled traineddata from assets into internal storage (tesseract needs a real dir).
     *  Copies again when the file is missing or smaller than 100000 bytes; Ocr.copyAsset writes
     *  the copy beside it and renames it into place only once complete. */
    private File tessDataDir() throws Exception {
        File base = new File(getFilesDir(), "tesseract");
        File tessdata = new File(base, "tessdata");
        if (!tessdata.exists()) tessdata.mkdirs();
        File out = new File(tessdata, "ara.traineddata");
        // A file under 100000 bytes is taken as missing or damaged and is extracted again.
        if (!out.exists() || out.length() < 100000) Ocr.copyAsset(this, "tessdata/ara.traineddata", out);
        // The parent of tessdata is returned because TessBaseAPI.init takes the directory that
        // contains the tessdata folder.
        return base;
    }

    private void runOcr(File imgFile) {
        String text = null;
        String err = null;
        TessBaseAPI api = null;
        try {
            File base = tessDataDir();
            Bitmap bmp = ImageProc.loadScaled(imgFile, 1600);
            if (bmp == null) throw new Exception("image");
            // Upscale small crops: Tesseract's accuracy drops sharply on tiny text.
            if (Math.max(bmp.getWidth(), bmp.getHeight()) < 1400) {
                // E.g. a 1000×700 load becomes 2000×1400; images whose longer side is 1400 or more
                // are left as they are.
                Bitmap big = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, true);
                // createScaledBitmap may return the source itself, so the source is recycled only
                // when a new bitmap was made.
                if (big != bmp) bmp.recycle();
                bmp = big;
            }
            api = new TessBaseAPI();
            // A failed init is turned into an exception, so it takes the same error path as every
            // other failure.
            if (!api.init(base.getAbsolutePath(), "ara")) throw new Exception("init");
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
            api.setImage(bmp);
            text = api.getUTF8Text();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        } catch (Throwable e) {
            // Only the class name is kept; its presence makes the UI show ocr_failed rather than
            // ocr_empty.
            err = e.getClass().getSimpleName();
        } finally {
            // The native engine is released whether recognition succeeded or threw.
            if (api != null) { try { api.recycle(); } catch (Throwable ignore) {} }
        }
        final String fText = text, fErr = err;
        runOnUiThread(() -> {
            spinner.setVisibility(View.GONE);
            // Null or whitespace-only text disables copy and share, and the message depends on
            // whether an error was recorded.
            if (fText == null || fText.trim().isEmpty()) {
                tvStatus.setText(fErr == null ? R.string.ocr_empty : R.string.ocr_failed);
                tvStatus.setVisibility(View.VISIBLE);
                btnCopy.setEnabled(false); btnShare.setEnabled(false);
                return;
            }
            result = fText.trim();
            tvText.setText(result);
            tvText.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.GONE);
        });
    }

    private void copy() {
        if (result.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", result));
        Toast.makeText(this, R.string.ocr_copied, Toast.LENGTH_SHORT).show();
    }

    private void share() {
        if (result.isEmpty()) return;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, result);
        startActivity(Intent.createChooser(i, getString(R.string.btn_share)));
    }
}
