/*
 * Shows one page of a stored document and lets the user preview filters and rotation, save them
 * into the page file, run OCR or delete the page. The document id and the page index come from the
 * intent extras doc and index. Each tool tap changes filter or rotation and then calls render,
 * which rebuilds the preview from the page file on a worker thread. save and ocr run the same
 * decode, filter and rotate steps on their own threads, each with its own size argument. Their
 * results return through runOnUiThread before any view is touched.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

// Shows a single page of a document with filter, rotation, OCR and delete tools.
// Preview is rendered off the UI thread. "Save" bakes the current filter and rotation into the page.
public class PageActivity extends Activity {

    Store.Doc doc;
    int index;
    /**
     * Index of the selected filter, from 0 to 4; 0 means no filter is applied.
     */
    int filter = Img.F_ORIGINAL;
    /**
     * Preview rotation in degrees, always 0, 90, 180 or 270.
     */
    int rotation = 0;

    ImageView imageView;
    TextView titleView;
    /**
     * The bitmap currently on screen; render recycles it once a different one replaces it.
     */
    Bitmap shown;
    /**
     * Holds one entry for each filter value from 0 to 4, so syncFilters can mark exactly one tool
     * as on.
     */
    LinearLayout[] filterTools = new LinearLayout[5];
    /** Counts render calls, so only the newest one's preview reaches the screen. */
    int renders;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadLang(this);

        doc = Store.load(this, getIntent().getStringExtra("doc"));
        index = getIntent().getIntExtra("index", 0);
        // If no document loads, or index is at or past the page count, the activity closes before
        // building any views, so the rest of the class relies on doc and index being valid.
        if (doc == null || index >= doc.pages.size()) { finish(); return; }

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFFF3F2F1);
        if (Ui.ar) root.setLayoutDirection(android.util.LayoutDirection.RTL);

        // ---- app bar ----
        LinearLayout bar = Ui.appBar(this);
        bar.addView(Ui.appIcon(this, IconView.BACK, new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));
        // For index 1 in a 5-page document, the title shows 2 / 5 after the prefix; the second
        // line is the document name.
        LinearLayout titles = Ui.appTitles(this,
            Ui.s("صفحة ", "Page ") + (index + 1) + " / " + doc.pages.size(), HomeActivity.docName(doc));
        titleView = (TextView) titles.getChildAt(0);
        bar.addView(titles, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(Ui.appIcon(this, IconView.TRASH, new View.OnClickListener() {
            public void onClick(View v) { deletePage(); }
        }));
        bar.addView(Ui.pill(this, Ui.s("حفظ", "Save"), true, new View.OnClickListener() {
            public void onClick(View v) { save(); }
        }));
        root.addView(bar);

        // ---- tool ribbon ----
        HorizontalScrollView ribbon = Ui.ribbon(this);
        LinearLayout rib = Ui.ribbonRow(ribbon);

        LinearLayout opt = Ui.group(this, Ui.s("تحسين", "Enhance"));
        for (int i = 0; i <= 4; i++) {
            // Copied into a final so each listener keeps its own filter number and not the loop
            // variable.
            final int f = i;
            // A tap sets the filter, moves the highlight through syncFilters and renders again; at
            // first, only the tool for the current filter is highlighted.
            LinearLayout tool = Ui.tool(this, filterIcon(i), Img.filterName(i), i == filter,
                new View.OnClickListener() { public void onClick(View v) { filter = f; syncFilters(); render(); } });
            filterTools[i] = tool;
            Ui.addTool(this, opt, tool);
        }
        rib.addView(opt);

        rib.addView(Ui.divider(this));
        LinearLayout arrange = Ui.group(this, Ui.s("ترتيب", "Arrange"));
        // Each tap adds 90 degrees modulo 360, so 270 wraps back to 0; only the preview changes
        // until Save.
        Ui.addTool(this, arrange, Ui.tool(this, IconView.ROTATE, Ui.s("لف", "Rotate"), false,
            new View.OnClickListener() { public void onClick(View v) { rotation = (rotation + 90) % 360; render(); } }));
        rib.addView(arrange);

        rib.addView(Ui.divider(this));
        LinearLayout txt = Ui.group(this, Ui.s("نص", "Text"));
        Ui.addTool(this, txt, Ui.tool(this, IconView.TEXT, Ui.s("استخراج النص", "Extract text"), false,
            new View.OnClickListener() { public void onClick(View v) { ocr(); } }));
        rib.addView(txt);

        root.addView(ribbon);

        // ---- page preview ----
        FrameLayout stage = new FrameLayout(this);
        stage.setPadding(Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12));
        FrameLayout card = new FrameLayout(this);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this,3), Ui.dp(this,1), 0xFFD8D5D1));
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(imageView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stage.addView(card, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(stage, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        // The first render shows the page as stored, since filter and rotation are both 0.
        render();
    }

    /**
     * Maps a filter number to the icon of the same name passed to Ui.tool; F_ORIGINAL or any
     * other value gives the ORIGINAL icon.
     */
    static int filterIcon(int f) {
        switch (f) {
            case Img.F_AUTO: return IconView.AUTO;
            case Img.F_GRAY: return IconView.GRAY;
            case Img.F_BW: return IconView.BW;
            case Img.F_ENHANCE: return IconView.ENHANCE;
            default: return IconView.ORIGINAL;
        }
    }

    void syncFilters() {
        for (int i = 0; i < filterTools.length; i++) {
            Ui.setToolOn(this, filterTools[i], i == filter);
        }
    }

    void deletePage() {
        new AlertDialog.Builder(this)
            .setMessage(Ui.s("تحذف الصفحة دي؟", "Delete this page?"))
            .setPositiveButton(Ui.s("احذف", "Delete"), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Store drops the page name, deletes its file and rewrites meta.json; the
                    // activity then closes because index no longer refers to this page.
                    Store.removePage(doc, index);
                    finish();
                }
            })
            .setNegativeButton(Ui.s("إلغاء", "Cancel"), null)
            .show();
    }

    /**
     * Always starts from the page file on disk, so filter and rotation are applied fresh each time
     * and never stack on the previous preview; the filter comes before the rotation, as in save
     * and ocr.
     */
    void render() {
        final int f0 = filter, r0 = rotation, gen = ++renders;
        new Thread(new Runnable() { public void run() {
            File f = new File(doc.dir, doc.pages.get(index));
            Bitmap bmp = Img.decode(f, 1200);
            if (bmp != null && f0 != Img.F_ORIGINAL) bmp = Img.filter(bmp, f0);
            // A null decode skips both steps and reaches the UI as null, which leaves the image
            // view empty.
            final Bitmap out = (bmp != null && r0 != 0) ? Img.rotate(bmp, r0) : bmp;
            runOnUiThread(new Runnable() { public void run() {
                // A later tap has started a newer render, whose preview replaces this one.
                if (gen != renders) { if (out != null) out.recycle(); return; }
                // The old bitmap is recycled only after a new one is ready, and not when out is
                // the very object already shown.
                if (shown != null && shown != out) shown.recycle();
                shown = out;
                imageView.setImageBitmap(out);
            }});
        }}).start();
    }

    void save() {
        Ui.toast(this, Ui.s("بحفظ…", "Saving…"));
        // Filter and rotation are copied when Save is tapped, so taps made during the save do not
        // change what is written.
        final int f = filter, r = rotation;
        new Thread(new Runnable() { public void run() {
            try {
                File file = new File(doc.dir, doc.pages.get(index));
                // Decoded with 1800 here, against 1200 for the preview, and then written back over
                // the same page file at JPEG quality 92, through a copy beside it, so a failed
                // write leaves the page as it was.
                Bitmap bmp = Img.decode(file, 1800);
                if (f != Img.F_ORIGINAL) bmp = Img.filter(bmp, f);
                if (r != 0) bmp = Img.rotate(bmp, r);
                File part = new File(doc.dir, "save.part");
                Img.saveJpeg(bmp, part, 92);
                if (!part.renameTo(file)) throw new Exception("rename");
                runOnUiThread(new Runnable() { public void run() {
                    Ui.toast(PageActivity.this, Ui.s("اتحفظت", "Saved"));
                    // The saved file already holds the filter and rotation, so both return to 0
                    // before render reloads the page from disk.
                    filter = Img.F_ORIGINAL;
                    rotation = 0;
                    syncFilters();
                    render();
                }});
            } catch (Exception e) {
                // Any exception from decoding, filtering, rotating or writing ends in a failure
                // toast, and filter and rotation keep their values.
                runOnUiThread(new Runnable() { public void run() {
                    Ui.toast(PageActivity.this, Ui.s("فشل الحفظ", "Save failed"));
                }});
            }
        }}).start();
    }

    void ocr() {
        Ui.toast(this, Ui.s("بقرا النص… ممكن ياخد ثواني", "Reading text… may take a few seconds"));
        // OCR uses the filter and rotation currently previewed, decoded with 1600.
        final int f = filter, r = rotation;
        new Thread(new Runnable() { public void run() {
            File file = new File(doc.dir, doc.pages.get(index));
            Bitmap bmp = Img.decode(file, 1600);
            if (f != Img.F_ORIGINAL) bmp = Img.filter(bmp, f);
            if (r != 0) bmp = Img.rotate(bmp, r);
            // Called on the worker thread because the first call may also copy language data and
            // start Tesseract.
            final String txt = Ocr.run(PageActivity.this, bmp);
            runOnUiThread(new Runnable() { public void run() { showText(txt); }});
        }}).start();
    }

    void showText(String txt) {
        // Null from Ocr.run means the engine could not start or threw, and a blank string means it
        // ran but found nothing; only real text opens the dialog.
        if (txt == null) {
            Ui.toast(this, Ui.s("محرك القراءة مش اشتغل", "OCR engine failed"));
            return;
        }
        if (txt.trim().isEmpty()) {
            Ui.toast(this, Ui.s("ملقيتش نص واضح في الصفحة", "No clear text found"));
            return;
        }
        // The text sits in a ScrollView so long results scroll inside the dialog, and it is
        // selectable so part of it can be copied.
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setTextSize(16);
        tv.setTextIsSelectable(true);
        tv.setPadding(Ui.dp(this,18), Ui.dp(this,14), Ui.dp(this,18), Ui.dp(this,14));
        sv.addView(tv);
        new AlertDialog.Builder(this)
            .setTitle(Ui.s("النص", "Text"))
            .setView(sv)
            .setPositiveButton(Ui.s("انسخ", "Copy"), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copy puts the whole recognised text on the clipboard as plain text.
                    cm.setPrimaryClip(ClipData.newPlainText("Ad scan", txt));
                    Ui.toast(PageActivity.this, Ui.s("اتنسخ", "Copied"));
                }
            })
            .setNeutralButton(Ui.s("شارك", "Share"), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Share offers the text through a chooser, using ACTION_SEND with text/plain.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, txt);
                    startActivity(Intent.createChooser(i, Ui.s("شارك النص", "Share text")));
                }
            })
            .setNegativeButton(Ui.s("قفل", "Close"), null)
            .show();
    }
}
