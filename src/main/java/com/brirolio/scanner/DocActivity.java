/*
 * Shows one stored document as a two-column grid of page thumbnails, under an app bar and a ribbon
 * of page, export and file tools. When there are no pages, an empty panel takes the grid's place.
 * Every change (move, remove, new page) goes through Store and is followed by reload(), which
 * reads the document again and refreshes the adapter, the page count and which of grid and panel
 * is visible. New pages come from CamActivity, or from a picked image that is copied to the cache
 * and passed to CropActivity. Export builds a PDF on a background thread, then shares it through
 * FileProvider or saves it to Downloads.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** محتوى المستند: شريط أعلى + ريبون + شبكة صفحات مصغّرة. الضغطة المطوّلة على صفحة: نقل/حذف. */
public class DocActivity extends Activity {
    /**
     * Request codes for onActivityResult; REQ_CAM is also used for the crop screen started after a
     * gallery pick, so both paths end in the same reload.
     */
    static final int REQ_CAM = 11, REQ_PICK = 12;
    /**
     * Current document; reload() replaces it with a fresh Store.load, and the adapter reads it
     * through this outer field, so the grid always sees the latest copy.
     */
    Store.Doc doc;
    GridView grid;
    BaseAdapter adapter;
    /**
     * Subtitle view in the app bar, filled with the page count by reload().
     */
    TextView count;
    LinearLayout emptyBox;
    /**
     * Set from the "pick" extra; when true the image picker opens as soon as the screen is built.
     */
    boolean startPick = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Ui.loadLang(this);
        // A missing or unreadable document closes the screen at once, before any view that needs
        // doc is built.
        doc = Store.load(this, getIntent().getStringExtra("doc"));
        if (doc == null) { finish(); return; }
        startPick = getIntent().getBooleanExtra("pick", false);

        LinearLayout root = Ui.column(this); root.setBackgroundColor(0xFFF3F2F1);
        // In Arabic mode the whole layout is mirrored, so START gravity on the page badge lands on
        // the right.
        if (Ui.ar) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // شريط أعلى
        LinearLayout bar = Ui.appBar(this);
        bar.addView(Ui.appIcon(this, IconView.BACK, new View.OnClickListener() { public void onClick(View v) { finish(); } }));
        LinearLayout lab = Ui.appTitles(this, HomeActivity.docName(doc), "");
        // The second child of the title block is the subtitle, created empty here and reused as
        // the page-count label.
        count = (TextView) lab.getChildAt(1); count.setTextColor(Ui.BAR_SUB); count.setTextSize(11);
        bar.addView(lab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.pill(this, "PDF", true, new View.OnClickListener() { public void onClick(View v) { export(0); } }));
        root.addView(bar);

        // ريبون
        HorizontalScrollView rv = Ui.ribbon(this); LinearLayout row = Ui.ribbonRow(rv);
        LinearLayout g1 = Ui.group(this, Ui.s("صفحة", "Page"));
        Ui.addTool(this, g1, Ui.tool(this, IconView.CAMERA, Ui.s("كاميرا", "Camera"), false, new View.OnClickListener() { public void onClick(View v){ camera(); } }));
        Ui.addTool(this, g1, Ui.tool(this, IconView.IMAGE, Ui.s("من الصور", "Gallery"), false, new View.OnClickListener() { public void onClick(View v){ pickImage(); } }));
        row.addView(g1);
        row.addView(Ui.divider(this));
        LinearLayout g2 = Ui.group(this, Ui.s("تصدير", "Export"));
        // Export modes: 0 asks whether to share or save, 1 shares, 2 saves to Downloads; the PDF
        // pill in the bar also uses 0.
        Ui.addTool(this, g2, Ui.tool(this, IconView.PDF, Ui.s("ملف PDF", "PDF file"), false, new View.OnClickListener() { public void onClick(View v){ export(0); } }));
        Ui.addTool(this, g2, Ui.tool(this, IconView.SHARE, Ui.s("مشاركة", "Share"), false, new View.OnClickListener() { public void onClick(View v){ export(1); } }));
        Ui.addTool(this, g2, Ui.tool(this, IconView.SAVE, Ui.s("حفظ", "Save"), false, new View.OnClickListener() { public void onClick(View v){ export(2); } }));
        row.addView(g2);
        row.addView(Ui.divider(this));
        LinearLayout g3 = Ui.group(this, Ui.s("ملف", "File"));
        Ui.addTool(this, g3, Ui.tool(this, IconView.TRASH, Ui.s("حذف المستند", "Delete doc"), false, new View.OnClickListener() { public void onClick(View v){ deleteDoc(); } }));
        row.addView(g3);
        root.addView(rv);

        // المحتوى: شبكة + خانة فاضية
        FrameLayout area = new FrameLayout(this);
        // Two thumbnails per row, with 10dp padding and spacing; clipToPadding false lets cards
        // scroll under the padding.
        grid = new GridView(this); grid.setNumColumns(2);
        grid.setPadding(Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10));
        grid.setClipToPadding(false); grid.setVerticalSpacing(Ui.dp(this,10)); grid.setHorizontalSpacing(Ui.dp(this,10));
        adapter = new BaseAdapter() {
            // Size and items come straight from doc.pages, so the grid only matches the stored
            // order after notifyDataSetChanged in reload().
            public int getCount() { return doc.pages.size(); }
            public Object getItem(int i) { return doc.pages.get(i); }
            public long getItemId(int i) { return i; }
            // Builds a new cell on every call and ignores conv, so each visible cell decodes its
            // page image again.
            public View getView(final int i, View conv, ViewGroup p) {
                LinearLayout cell = Ui.column(DocActivity.this);
                cell.setBackground(Ui.card(DocActivity.this));
                FrameLayout thw = new FrameLayout(DocActivity.this);
                ImageView iv = new ImageView(DocActivity.this);
                // The thumbnail is decoded from the page file name inside doc.dir; if decoding
                // gives null, the cell keeps only the light background.
                Bitmap bm = Img.decode(new File(doc.dir, doc.pages.get(i)), 360);
                if (bm != null) iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackgroundColor(0xFFF7F6F5);
                thw.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                // شارة رقم (فوق)
                TextView num = new TextView(DocActivity.this); num.setText(String.valueOf(i+1));
                // The badge text set above is 1-based: the item at index 2 shows 3.
                num.setTextSize(11); num.setTextColor(0xFFFFFFFF); num.setGravity(Gravity.CENTER);
                num.setBackground(Ui.round(0xCC2B579A, Ui.dp(DocActivity.this,9)));
                FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(Ui.dp(DocActivity.this,20), Ui.dp(DocActivity.this,18));
                plp.gravity = Gravity.START | Gravity.TOP; plp.setMargins(Ui.dp(DocActivity.this,6), Ui.dp(DocActivity.this,6), 0, 0);
                thw.addView(num, plp);
                // The thumbnail area fills the cell width (-1 is MATCH_PARENT) and is a fixed
                // 178dp high.
                cell.addView(thw, new LinearLayout.LayoutParams(-1, Ui.dp(DocActivity.this,178)));
                // شريط أدوات الصفحة: أعلى ⟨رقم⟩ أسفل
                LinearLayout tools = Ui.row(DocActivity.this);
                tools.setPadding(Ui.dp(DocActivity.this,4), Ui.dp(DocActivity.this,2), Ui.dp(DocActivity.this,4), Ui.dp(DocActivity.this,2));
                IconView up = new IconView(DocActivity.this, IconView.UP);
                // On the first page the up arrow is drawn in the lighter grey, to show it cannot
                // move earlier.
                up.setColor(i == 0 ? 0xFFC9C6C2 : Ui.ICON);
                FrameLayout upw = new FrameLayout(DocActivity.this); upw.addView(up, new FrameLayout.LayoutParams(Ui.dp(DocActivity.this,18), Ui.dp(DocActivity.this,18)));
                upw.setPadding(Ui.dp(DocActivity.this,8), Ui.dp(DocActivity.this,6), Ui.dp(DocActivity.this,8), Ui.dp(DocActivity.this,6));
                // i is the position captured for this cell; the bounds check keeps the first page
                // in place, and reload() rebuilds every cell so numbers and arrow colours follow
                // the new order.
                upw.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ if (i>0) { Store.movePage(doc,i,i-1); reload(); } } });
                tools.addView(upw);
                // Position label, for example "3 / 5" for index 2 of five pages.
                TextView no = Ui.label(DocActivity.this, (i+1) + " / " + doc.pages.size());
                no.setTextSize(12); no.setTextColor(Ui.GREY); no.setGravity(Gravity.CENTER);
                tools.addView(no, new LinearLayout.LayoutParams(0, -2, 1));
                IconView dn = new IconView(DocActivity.this, IconView.DOWN);
                // Lighter grey on the last page, where i equals size-1.
                dn.setColor(i == doc.pages.size()-1 ? 0xFFC9C6C2 : Ui.ICON);
                FrameLayout dnw = new FrameLayout(DocActivity.this); dnw.addView(dn, new FrameLayout.LayoutParams(Ui.dp(DocActivity.this,18), Ui.dp(DocActivity.this,18)));
                dnw.setPadding(Ui.dp(DocActivity.this,8), Ui.dp(DocActivity.this,6), Ui.dp(DocActivity.this,8), Ui.dp(DocActivity.this,6));
                // Same pattern as the up arrow, guarded so the last page is never moved past the
                // end.
                dnw.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ if (i<doc.pages.size()-1) { Store.movePage(doc,i,i+1); reload(); } } });
                tools.addView(dnw);
                cell.addView(tools);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        // A tap opens the page screen with the document id and the tapped position.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                Intent it = new Intent(DocActivity.this, PageActivity.class);
                it.putExtra("doc", doc.id); it.putExtra("index", pos); startActivity(it);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> a, View v, final int pos, long id) {
                // Dialog choices map to w by position: 0 opens the page, 1 moves it earlier, 2
                // moves it later, and any other value deletes it.
                String[] opts = { Ui.s("فتح الصفحة","Open page"), Ui.s("قدّم صفحة","Move earlier"), Ui.s("أخّر صفحة","Move later"), Ui.s("احذف الصفحة","Delete page") };
                new AlertDialog.Builder(DocActivity.this).setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == 0) { Intent it = new Intent(DocActivity.this, PageActivity.class); it.putExtra("doc", doc.id); it.putExtra("index", pos); startActivity(it); }
                        else if (w == 1) { Store.movePage(doc, pos, pos-1); reload(); }
                        else if (w == 2) { Store.movePage(doc, pos, pos+1); reload(); }
                        else { Store.removePage(doc, pos); reload(); }
                    } }).show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
        // Grid and empty panel share one FrameLayout; reload() makes exactly one of them visible.
        area.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // خانة فاضية
        emptyBox = Ui.column(this); emptyBox.setGravity(Gravity.CENTER);
        emptyBox.setPadding(Ui.dp(this,26), Ui.dp(this,40), Ui.dp(this,26), Ui.dp(this,40));
        IconView ei = new IconView(this, IconView.CAMERA); ei.setColor(0xFFC9C6C2);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(this,60), Ui.dp(this,60)); clp.gravity = Gravity.CENTER;
        emptyBox.addView(ei, clp);
        TextView et = Ui.title(this, Ui.s("المستند فاضي", "This document is empty")); et.setTextSize(17); et.setGravity(Gravity.CENTER); et.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,6));
        emptyBox.addView(et);
        TextView ed = Ui.label(this, Ui.s("صوّر صفحة بالكاميرا أو اختار صورة من المعرض.", "Scan a page with the camera or pick one from the gallery."));
        ed.setTextSize(13); ed.setGravity(Gravity.CENTER); ed.setTextColor(Ui.GREY);
        emptyBox.addView(ed);
        LinearLayout eb = Ui.row(this); eb.setPadding(0, Ui.dp(this,18), 0, 0);
        Button b1 = Ui.button(this, Ui.s("كاميرا","Camera"), true); b1.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ camera(); } });
        Button b2 = Ui.button(this, Ui.s("من المعرض","Gallery"), false); b2.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pickImage(); } });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2,-2); bp.setMargins(0,0,Ui.dp(this,8),0);
        eb.addView(b1, bp); eb.addView(b2, new LinearLayout.LayoutParams(-2,-2));
        emptyBox.addView(eb);
        area.addView(emptyBox, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the content area all the space left under the bar and
        // ribbon.
        root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // The first reload sets the count text and chooses grid or empty panel before anything is
        // shown.
        reload();
        // Runs after reload, so the picker opens over a fully built screen.
        if (startPick) pickImage();
    }

    /**
     * CamActivity gets the document id; on RESULT_OK the screen reloads to show the new page.
     */
    void camera() { Intent it = new Intent(this, CamActivity.class); it.putExtra("doc", doc.id); startActivityForResult(it, REQ_CAM); }
    void pickImage() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT); it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
        // startActivityForResult throws when no app handles the picker intent; that case becomes a
        // toast instead of a crash.
        try { startActivityForResult(it, REQ_PICK); } catch (Exception e) { Ui.toast(this, Ui.s("مفيش تطبيق صور","No gallery app")); }
    }
    void deleteDoc() {
        // Deletes only after confirmation: Delete removes the document through Store and closes
        // the screen, and Cancel does nothing.
        new AlertDialog.Builder(this).setTitle(Ui.s("تحذف المستند كله؟","Delete this document?"))
            .setMessage(Ui.s("كل الصفحات هتتشال من الموبايل نهائي.","All its pages will be removed from the phone."))
            .setPositiveButton(Ui.s("احذف","Delete"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ Store.deleteDoc(doc); finish(); } })
            .setNegativeButton(Ui.s("إلغاء","Cancel"), null).show();
    }
    void reload() {
        // Reads the document again by id, because Store calls change the stored data and the held
        // object may be stale; the adapter then redraws every cell.
        doc = Store.load(this, doc.id); adapter.notifyDataSetChanged();
        count.setText(doc.pages.size() + " " + Ui.s("صفحة","pages"));
        boolean empty = doc.pages.isEmpty();
        // An empty document hides the grid and shows the panel with its camera and gallery
        // buttons.
        grid.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
    /**
     * Reloading on return picks up changes made in PageActivity; the null check skips it when the
     * document never loaded.
     */
    @Override protected void onResume() { super.onResume(); if (doc != null) reload(); }
    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req,res,d);
        if (req == REQ_CAM && res == RESULT_OK) reload();
        // A gallery result must carry a data Uri; a cancelled or empty result is ignored.
        if (req == REQ_PICK && res == RESULT_OK && d != null && d.getData() != null) {
            try {
                // The picked content is copied into a temporary .jpg in the cache directory, so
                // CropActivity works on a plain file path.
                File tmp = File.createTempFile("pick", ".jpg", getCacheDir());
                // Copies in 64 KiB chunks until read returns 0 or -1; any exception ends in the
                // read-error toast, with both streams closed.
                try (InputStream is = getContentResolver().openInputStream(d.getData()); FileOutputStream fo = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536]; int n; while ((n=is.read(buf))>0) fo.write(buf,0,n);
                }
                Intent it = new Intent(this, CropActivity.class); it.putExtra("doc", doc.id); it.putExtra("file", tmp.getAbsolutePath());
                // Started with REQ_CAM, so a successful crop is handled by the reload branch
                // above.
                startActivityForResult(it, REQ_CAM);
            } catch (Exception e) { Ui.toast(this, Ui.s("مش قادر أقرا الصورة","Could not read the image")); }
        }
    }

    /** mode: 0=خيارات , 1=مشاركة , 2=حفظ */
    void export(final int mode) {
        // Nothing is built for an empty document; the user only gets a toast.
        if (doc.pages.isEmpty()) { Ui.toast(this, Ui.s("مفيش صفحات","No pages")); return; }
        Ui.toast(this, Ui.s("بجهّز الـPDF…","Building the PDF…"));
        // The current time in milliseconds gives each export its own name, in the form
        // AdScan-<millis>.pdf.
        final String name = "AdScan-" + System.currentTimeMillis() + ".pdf";
        // Pdf.build runs off the UI thread; the result is posted back with runOnUiThread because
        // dialogs, intents and toasts need the main thread.
        new Thread(new Runnable() { public void run() {
            try {
                final File f = Pdf.build(DocActivity.this, doc, name);
                runOnUiThread(new Runnable() { public void run() {
                    // mode 0 asks the user, 1 shares, and any other value saves.
                    if (mode == 0) choose(f, name); else if (mode == 1) doShare(name); else doSave(f, name);
                } });
            } catch (Exception e) {
                // Any build failure, checked or unchecked, becomes a single toast on the UI
                // thread.
                runOnUiThread(new Runnable() { public void run() { Ui.toast(DocActivity.this, Ui.s("فشل بناء الـPDF","PDF failed")); } });
            }
        } }).start();
    }
    void choose(final File f, final String name) {
        String[] opts = { Ui.s("مشاركة","Share"), Ui.s("حفظ في التنزيلات","Save to Downloads") };
        new AlertDialog.Builder(this).setTitle(name).setItems(opts, new DialogInterface.OnClickListener() {
            // Item 0 shares and item 1 saves.
            public void onClick(DialogInterface d, int w) { if (w == 0) doShare(name); else doSave(f, name); }
        }).show();
    }
    void doShare(String name) {
        // Only the name is passed on; FileProvider serves it from its share folder, where
        // Pdf.build writes the PDF.
        Uri uri = FileProvider.uriFor(this, FileProvider.newFile(this, name));
        Intent it = new Intent(Intent.ACTION_SEND); it.setType("application/pdf");
        // The read grant lets the receiving app open the content Uri without holding its own
        // permission on the provider.
        it.putExtra(Intent.EXTRA_STREAM, uri); it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(it, Ui.s("شارك المستند","Share document")));
    }
    void doSave(File f, String name) {
        // A null result from saveToDownloads means the save could not be done, and the user is told
        // to use Share instead.
        String u = Pdf.saveToDownloads(this, f, name);
        Ui.toast(this, u != null ? Ui.s("اتحفظ في التنزيلات","Saved to Downloads")
                                 : Ui.s("مش متاح على النسخة دي من أندرويد — استخدم مشاركة","Not available on this Android — use Share"));
    }
}
