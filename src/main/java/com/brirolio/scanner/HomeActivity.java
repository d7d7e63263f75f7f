/*
 * Shows the library of saved documents and the ways to start a new one. onCreate builds the whole
 * view tree once: an app bar, a ribbon of tools, and a FrameLayout that stacks the document list
 * over an empty-state panel. onResume calls refresh, which reloads the docs field from Store.list
 * and shows either the list or the empty panel. Tapping a row, the New document and Import photo
 * tools, and the empty-state button all open DocActivity with a document id under the "doc" extra.
 * A long press runs a confirm-then-delete dialog that ends in another refresh.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Home: library of documents + New-document action. */
public class HomeActivity extends Activity {

    /**
     * Starts empty, so the adapter reports zero rows until the first onResume fills it. refresh
     * swaps in a new list object, and the adapter reads this field on every call, so the swap
     * takes effect after notifyDataSetChanged.
     */
    private List<Store.Doc> docs = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView list;
    private LinearLayout emptyBox;
    private FrameLayout content;

    /**
     * Loads no documents here; onResume always follows onCreate and does the first refresh. That
     * is also when the visibility of the list and the empty panel is first set.
     */
    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        Ui.loadLang(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFFF3F2F1);
        // When Ui.ar is true, the whole tree is laid out right to left, which mirrors the bar,
        // ribbon and rows.
        if (Ui.ar) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // App bar with titles and a language toggle.
        LinearLayout bar = Ui.appBar(this);
        bar.addView(Ui.appIcon(this, IconView.DOC, null));
        bar.addView(Ui.appTitles(this, "Ad scan",
                Ui.s("\u0645\u0627\u0633\u062d \u0627\u0644\u0645\u0633\u062a\u0646\u062f\u0627\u062a \u2014 \u0623\u0648\u0641\u0644\u0627\u064a\u0646",
                        "Document scanner \u2014 offline")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(Ui.pill(this, Ui.ar ? "EN" : "\u0639", false, new View.OnClickListener() {
            // recreate() tears down the activity and runs onCreate again, so every label and the
            // layout direction are rebuilt after the toggle rather than patched in place.
            @Override public void onClick(View x) { Ui.toggleLang(HomeActivity.this); recreate(); }
        }));
        root.addView(bar);

        // Command ribbon: Document tool group + View group.
        HorizontalScrollView ribbon = Ui.ribbon(this);
        LinearLayout ribbonRow = Ui.ribbonRow(ribbon);

        LinearLayout g1 = Ui.group(this, Ui.s("\u0645\u0633\u062a\u0646\u062f", "Document"));
        Ui.addTool(this, g1, Ui.tool(this, IconView.PLUS, Ui.s("\u0645\u0633\u062a\u0646\u062f \u062c\u062f\u064a\u062f", "New document"), false,
                new View.OnClickListener() { @Override public void onClick(View x) { newDoc(false); } }));
        Ui.addTool(this, g1, Ui.tool(this, IconView.IMAGE, Ui.s("\u0627\u0633\u062a\u064a\u0631\u0627\u062f \u0635\u0648\u0631\u0629", "Import photo"), false,
                new View.OnClickListener() { @Override public void onClick(View x) { newDoc(true); } }));
        ribbonRow.addView(g1);

        ribbonRow.addView(Ui.divider(this));

        LinearLayout g2 = Ui.group(this, Ui.s("\u0639\u0631\u0636", "View"));
        Ui.addTool(this, g2, Ui.tool(this, IconView.REFRESH, Ui.s("\u062a\u062d\u062f\u064a\u062b", "Refresh"), false,
                new View.OnClickListener() { @Override public void onClick(View x) { refresh(); } }));
        ribbonRow.addView(g2);
        root.addView(ribbon);

        // Both the list and emptyBox are added to this frame at full size; refresh keeps exactly
        // one of them visible.
        content = new FrameLayout(this);
        list = new ListView(this);
        list.setDivider(null);
        list.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        list.setClipToPadding(false);
        // getView ignores cv and builds a new row tree on each call. Every bind therefore decodes
        // the first page's image again through Img.decode.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return docs.size(); }
            @Override public Object getItem(int p) { return docs.get(p); }
            // The id is just the position, so the click listeners below index docs by pos. That
            // only works while docs matches what the list last displayed.
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                LinearLayout row = Ui.column(HomeActivity.this);
                row.setPadding(0, 0, 0, Ui.dp(HomeActivity.this, 8));
                LinearLayout card = Ui.row(HomeActivity.this);
                card.setBackground(Ui.card(HomeActivity.this));
                card.setPadding(Ui.dp(HomeActivity.this, 8), Ui.dp(HomeActivity.this, 8),
                        Ui.dp(HomeActivity.this, 10), Ui.dp(HomeActivity.this, 8));
                final Store.Doc d = docs.get(pos);
                FrameLayout thumb = new FrameLayout(HomeActivity.this);
                thumb.setBackground(Ui.round(0xFFF0EFEE, Ui.dp(HomeActivity.this, 3)));
                ImageView t = new ImageView(HomeActivity.this);
                // A document with no pages gets no bitmap, and so does one whose decode returns
                // null; either way the grey rounded frame shows empty. The first page is resolved
                // as a file name inside d.dir.
                Bitmap tb = d.pages.isEmpty() ? null
                        : Img.decode(new File(d.dir, d.pages.get(0)), 240);
                if (tb != null) t.setImageBitmap(tb);
                t.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.addView(t, new FrameLayout.LayoutParams(-1, -1));
                card.addView(thumb, new LinearLayout.LayoutParams(
                        Ui.dp(HomeActivity.this, 52), Ui.dp(HomeActivity.this, 68)));
                LinearLayout info = Ui.column(HomeActivity.this);
                info.setPadding(Ui.dp(HomeActivity.this, 12), 0, Ui.dp(HomeActivity.this, 8), 0);
                TextView name = Ui.title(HomeActivity.this, docName(d));
                name.setTextSize(16);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(name);
                // The date locale follows the current language choice, so month names and the
                // AM/PM marker change with the toggle. The page count is prefixed the same way in
                // both languages.
                String when = new SimpleDateFormat("d MMM yyyy · h:mm a",
                        new Locale(Ui.ar ? "ar" : "en")).format(new Date(d.created));
                TextView meta = Ui.label(HomeActivity.this,
                        d.pages.size() + " " + Ui.s("\u0635\u0641\u062d\u0629", "pages") + " · " + when);
                meta.setTextSize(12);
                meta.setTextColor(Ui.GREY);
                info.addView(meta);
                card.addView(info, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                IconView more = new IconView(HomeActivity.this, IconView.MORE);
                more.setColor(Ui.GREY);
                FrameLayout cf = new FrameLayout(HomeActivity.this);
                cf.addView(more, new FrameLayout.LayoutParams(
                        Ui.dp(HomeActivity.this, 18), Ui.dp(HomeActivity.this, 18), Gravity.CENTER));
                cf.setLayoutParams(new LinearLayout.LayoutParams(
                        Ui.dp(HomeActivity.this, 34), Ui.dp(HomeActivity.this, 34)));
                card.addView(cf);
                row.addView(card);
                return row;
            }
        };
        list.setAdapter(adapter);
        // Only the id travels in the Intent, and DocActivity receives nothing else about the
        // document.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Intent i = new Intent(HomeActivity.this, DocActivity.class);
                i.putExtra("doc", docs.get(pos).id);
                startActivity(i);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                confirmDelete(docs.get(pos));
                // Returning true consumes the long press, so the tap listener does not also open
                // the document.
                return true;
            }
        });
        content.addView(list, new FrameLayout.LayoutParams(-1, -1));

        // Empty state with a document icon.
        emptyBox = Ui.column(this);
        emptyBox.setGravity(Gravity.CENTER);
        emptyBox.setPadding(Ui.dp(this, 26), Ui.dp(this, 40), Ui.dp(this, 26), Ui.dp(this, 40));
        IconView ei = new IconView(this, IconView.DOC);
        ei.setColor(0xFFC9C6C2);
        LinearLayout.LayoutParams eip = new LinearLayout.LayoutParams(
                Ui.dp(this, 64), Ui.dp(this, 64));
        eip.gravity = Gravity.CENTER;
        emptyBox.addView(ei, eip);
        TextView et = Ui.title(this, Ui.s("\u0645\u0641\u064a\u0634 \u0645\u0633\u062a\u0646\u062f\u0627\u062a \u0644\u0633\u0647", "No documents yet"));
        et.setTextSize(17);
        et.setGravity(Gravity.CENTER);
        et.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        emptyBox.addView(et);
        TextView es = Ui.label(this, Ui.s(
                "\u0627\u0636\u063a\u0637 \u00ab\u0645\u0633\u062a\u0646\u062f \u062c\u062f\u064a\u062f\u00bb \u0648\u0635\u0648\u0651\u0631 \u0623\u0648\u0644 \u0635\u0641\u062d\u0629\u060c \u0623\u0648 \u0627\u0633\u062a\u0648\u0631\u062f \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u0645\u0639\u0631\u0636.",
                "Tap \"New document\" to scan your first page, or import a photo."));
        es.setTextSize(13);
        es.setGravity(Gravity.CENTER);
        es.setTextColor(Ui.GREY);
        emptyBox.addView(es);
        Button cta = Ui.button(this, Ui.s("\u0645\u0633\u062a\u0646\u062f \u062c\u062f\u064a\u062f", "New document"), true);
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { newDoc(false); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        cp.topMargin = Ui.dp(this, 18);
        emptyBox.addView(cta, cp);
        content.addView(emptyBox, new FrameLayout.LayoutParams(-1, -1));

        // A height of 0 with weight 1 makes the content frame take all the space left under the
        // bar and ribbon.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Gets a new document from Store.create before leaving, so DocActivity is started with that
     * document's id whichever path is taken. The "pick" extra is present only for the import path;
     * for a plain new document it is simply absent, not false.
     */
    void newDoc(boolean importPick) {
        Store.Doc d = Store.create(this);
        Intent i = new Intent(this, DocActivity.class);
        i.putExtra("doc", d.id);
        if (importPick) i.putExtra("pick", true);
        startActivity(i);
    }

    /**
     * The captured document object, not a list position, is deleted, so a refresh between showing
     * the dialog and confirming cannot redirect the delete. The null negative listener leaves
     * Cancel to just close the dialog.
     */
    void confirmDelete(final Store.Doc d) {
        new AlertDialog.Builder(this)
                .setTitle(Ui.s("\u062a\u062d\u0630\u0641 \u0627\u0644\u0645\u0633\u062a\u0646\u062f\u061f", "Delete document?"))
                .setMessage(Ui.s("\u0627\u0644\u0635\u0641\u062d\u0627\u062a \u0647\u062a\u062a\u0634\u0627\u0644 \u0645\u0646 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u0646\u0647\u0627\u0626\u064a.",
                        "Its pages will be removed from the phone."))
                .setPositiveButton(Ui.s("\u0627\u062d\u0630\u0641", "Delete"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        Store.deleteDoc(d);
                        // Reloads from Store after deleting, so the row goes away and the empty
                        // panel appears if it was the last document.
                        refresh();
                    }
                })
                .setNegativeButton(Ui.s("\u0625\u0644\u063a\u0627\u0621", "Cancel"), null)
                .show();
    }

    /**
     * A null, empty or whitespace-only title falls back to a prefix plus the day and month of
     * creation, using the language-matched locale. A non-blank title is returned untrimmed. The
     * method is static and reads only the document and Ui state, so other screens can call it.
     */
    static String docName(Store.Doc d) {
        if (d.title != null && d.title.trim().length() > 0) return d.title;
        return Ui.s("\u0645\u0633\u062a\u0646\u062f ", "Document ") + new SimpleDateFormat("d/M",
                new Locale(Ui.ar ? "ar" : "en")).format(new Date(d.created));
    }

    /**
     * Refreshing on every resume picks up documents created, renamed or emptied in DocActivity
     * once the user comes back.
     */
    @Override
    protected void onResume() { super.onResume(); refresh(); }

    /**
     * docs must be reassigned before notifyDataSetChanged so the adapter counts and binds the new
     * list. Visibility is derived from the same fresh list, so the list and the empty panel never
     * show at once.
     */
    void refresh() {
        docs = Store.list(this);
        adapter.notifyDataSetChanged();
        boolean empty = docs.isEmpty();
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
