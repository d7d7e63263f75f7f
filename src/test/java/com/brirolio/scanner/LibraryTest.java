/*
 * Drives HomeActivity, DocActivity, CropActivity and PageActivity in Robolectric, on documents
 * that Kit and Store write to disk. Views are found by their shown text and tapped. Results are
 * read back from Store, from toasts and from the intents each screen started. Screens don't start
 * one another here: each test takes the next started intent from the shadow, builds the target
 * activity from it, and hands back results with receiveResult. Work done off the main thread is
 * awaited with Kit.until.
 */
package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The document library's screens, run as a user runs them, on real page photos. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The application context shared by every Store and Kit call in these tests.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Ui.ar is static and one test switches it to Arabic, so each test resets it to get the
     * English labels that the taps match.
     */
    @Before public void english() { Ui.ar = false; }

    /**
     * A depth-first search that returns the first view of the given type, root included. Unlike
     * Kit.text it ignores visibility, so it also finds a GONE list or grid.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Shows that an empty library hides the list, that the newest document comes first, and that a
     * row click opens the document it shows.
     */
    @Test public void homeListsDocumentsNewestFirstAndShowsEmptyPanelWithout() throws Exception {
        // The screen is set up before any document exists, so it starts on the empty panel.
        HomeActivity empty = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(Kit.text(root(empty), "No documents yet"));
        assertEquals(View.GONE, find(root(empty), ListView.class).getVisibility());

        Store.Doc old = Kit.doc(ctx, 1);
        old.title = "Invoice"; Store.save(old);
        // The short pause gives the two documents different creation times, so newest-first has
        // one answer.
        Thread.sleep(5);
        Store.Doc recent = Kit.doc(ctx, 2);
        // Refresh reloads the list, so the two documents made after setup appear.
        Kit.tap(root(empty), "Refresh");
        ListView list = find(root(empty), ListView.class);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertNull(Kit.text(root(empty), "No documents yet"));
        // Rows are built straight from the adapter, because no layout pass places them in the
        // ListView.
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        // The newer, untitled document is listed first under a default name that starts with
        // "Document ".
        assertNotNull(Kit.text(first, HomeActivity.docName(recent)));
        assertTrue(HomeActivity.docName(recent).startsWith("Document "));
        assertNotNull(Kit.text(second, "Invoice"));
        // The older document has one page, and its subtitle begins with that count.
        assertTrue(shownTexts(second).stream().anyMatch(t -> t.startsWith("1 pages · ")));

        // Position 1 is "Invoice", so the started intent must carry that document's id in the
        // "doc" extra.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(empty).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(old.id, open.getStringExtra("doc"));
    }

    static List<String> shownTexts(View v) { return com.brirolio.scanner.host.Start.texts(v, new ArrayList<>()); }

    /**
     * "New document" writes an empty document folder and opens it. The document screen then shows
     * the empty text, "0 pages", and a hidden grid.
     */
    @Test public void newDocumentOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Kit.tap(root(home), "New document");
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), i.getComponent().getClassName());
        Store.Doc d = Store.load(ctx, i.getStringExtra("doc"));
        assertTrue(d.dir.isDirectory() && d.pages.isEmpty());
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, i).setup().get();
        assertNotNull(Kit.text(root(doc), "This document is empty"));
        assertNotNull(Kit.text(root(doc), "0 pages"));
        assertEquals(View.GONE, find(root(doc), GridView.class).getVisibility());
    }

    /**
     * Home starts DocActivity with "pick" set, and DocActivity then asks for ACTION_OPEN_DOCUMENT.
     * The test answers with a content Uri served by Kit.picked, which makes DocActivity start
     * CropActivity for a result.
     */
    @Test public void importPhotoGoesThroughCropIntoPageOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Kit.tap(root(home), "Import photo");
        Intent i = shadowOf(home).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("pick", false));
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, i).setup().get();
        Intent pick = shadowOf(doc).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        Uri picked = Kit.picked(ctx, Kit.photo(ctx, "IMPORTED"));
        shadowOf(doc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(doc).getNextStartedActivityForResult().intent;
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // detection finds the white page inside the photo's dark desk
        Kit.until(() -> cropper.cropView.getQuad()[0] > 100);
        // The toast count is taken before the two Confirm taps, so it shows that they prepared
        // only one page.
        int toasts = ShadowToast.shownToastCount();
        Kit.tap(root(cropper), "Confirm");
        Kit.tap(root(cropper), "Confirm"); // a second tap while the page is being saved
        // Saving finishes off the main thread, so the test waits for the activity to finish.
        Kit.until(cropper::isFinishing);
        assertEquals("one page is prepared", toasts + 1, ShadowToast.shownToastCount());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // The crop result is handed back to DocActivity, which must then show the new page.
        shadowOf(doc).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(1, doc.doc.pages.size());
        assertNotNull(Kit.text(root(doc), "1 pages"));
        Bitmap page = BitmapFactory.decodeFile(Store.pageFile(doc.doc, doc.doc.pages.get(0)).getPath());
        // the straightened page is the white sheet alone, without the desk
        assertEquals(660, page.getWidth(), 20);
        // The photo's page is 660x920, so the saved page keeps that size within 20 px.
        assertEquals(920, page.getHeight(), 20);
        // The desk's blue channel is 0x78, which is 120, so a value above 200 near the bottom-left
        // corner means white paper.
        assertTrue((page.getPixel(20, page.getHeight() - 20) & 0xFF) > 200);
    }

    /**
     * Cancel finishes the screen with RESULT_CANCELED and adds no page to the document.
     */
    @Test public void cropCancelAddsNothing() throws Exception {
        Store.Doc d = Store.create(ctx);
        Intent crop = new Intent(ctx, CropActivity.class).putExtra("doc", d.id)
                .putExtra("file", Kit.photo(ctx).getPath());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Kit.tap(root(cropper), "Cancel");
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        assertTrue(Store.load(ctx, d.id).pages.isEmpty());
    }

    @Test public void cropCornerDragsByHandAndReDetectFindsThePageAgain() throws Exception {
        Intent i = new Intent(ctx, CropActivity.class).putExtra("doc", Store.create(ctx).id)
                .putExtra("file", Kit.photo(ctx).getPath());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, i).setup().get();
        CropView v = cropper.cropView;
        Kit.until(() -> v.getQuad()[0] > 100);
        // vx and vy place corner 0 in view coordinates, and scale converts image pixels to view
        // pixels. A drag of 40*scale by 30*scale on screen should therefore move the corner by 40
        // by 30 image pixels.
        float x = v.vx(0), y = v.vy(0), qx = v.getQuad()[0], qy = v.getQuad()[1];
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(0, v.active); // the loupe shows while a corner is held
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, x + 40 * v.scale, y + 30 * v.scale, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x + 40 * v.scale, y + 30 * v.scale, 0));
        assertEquals(qx + 40, v.getQuad()[0], 1);
        assertEquals(qy + 30, v.getQuad()[1], 1);
        // After ACTION_UP, active is -1, so no corner is held.
        assertEquals(-1, v.active);
        Kit.tap(root(cropper), "Re-detect");
        // Re-detect runs detection again and must return corner 0 exactly to its first detected x.
        Kit.until(() -> v.getQuad()[0] == qx);
    }

    /**
     * A long press on row 0 opens a confirm dialog. The negative button keeps the document, while
     * the positive button deletes it and brings back the empty panel.
     */
    @Test public void longPressDeletesOnlyAfterConfirm() throws Exception {
        Store.Doc d = Kit.doc(ctx, 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = find(root(home), ListView.class);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Kit.press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(Store.load(ctx, d.id));
        assertEquals(1, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Kit.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(Store.load(ctx, d.id));
        assertNotNull(Kit.text(root(home), "No documents yet"));
    }

    @Test public void languagePillSwitchesToArabicRightToLeftAndIsRemembered() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // Taps the language pill by its escaped label.
        Kit.tap(root(c.get()), "\u0639");
        // The switch is done once the pill shows "EN".
        Kit.until(() -> Kit.text(root(c.get()), "EN") != null);
        View arabic = root(c.get());
        // The screen's top content view must be laid out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection());
        assertNotNull(Kit.text(arabic, "\u0645\u0633\u062a\u0646\u062f \u062c\u062f\u064a\u062f"));

        Ui.ar = false; // a new process starts in English until the choice is read back
        Store.Doc d = Kit.doc(ctx, 1);
        DocActivity doc = Robolectric.buildActivity(DocActivity.class,
                new Intent(ctx, DocActivity.class).putExtra("doc", d.id)).setup().get();
        // Setting up DocActivity reads the stored language choice back into Ui.ar.
        assertTrue(Ui.ar);
        assertNotNull(Kit.text(root(doc), "1 \u0635\u0641\u062d\u0629"));

        // Tapping "EN" on a new home screen switches back and stores that choice. loadLang then
        // overrides the forced true with the stored false.
        Kit.tap(root(Robolectric.buildActivity(HomeActivity.class).setup().get()), "EN");
        Ui.ar = true;
        Ui.loadLang(ctx);
        assertFalse(Ui.ar);
    }

    DocActivity open(Store.Doc d) {
        return Robolectric.buildActivity(DocActivity.class,
                new Intent(ctx, DocActivity.class).putExtra("doc", d.id)).setup().get();
    }

    /**
     * The document screen numbers its pages and opens PageActivity with the zero-based index of
     * the tapped cell.
     */
    @Test public void documentScreenShowsNumberedPagesAndOpensOne() throws Exception {
        Store.Doc d = Kit.doc(ctx, 3);
        DocActivity doc = open(d);
        assertNotNull(Kit.text(root(doc), "3 pages"));
        GridView grid = find(root(doc), GridView.class);
        // The grid has two columns.
        assertEquals(2, grid.getNumColumns());
        View third = grid.getAdapter().getView(2, null, grid);
        assertNotNull(Kit.text(third, "3"));
        // The third cell shows both its number and its position out of the total.
        assertNotNull(Kit.text(third, "3 / 3"));
        grid.performItemClick(null, 2, 2);
        Intent page = shadowOf(doc).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // The third cell is opened with index 2.
        assertEquals(2, page.getIntExtra("index", -1));
    }

    /**
     * Order is traced with indices into names, starting from [0,1,2].
     */
    @Test public void arrowsAndLongPressMenuReorderAndDeletePages() throws Exception {
        Store.Doc d = Kit.doc(ctx, 3);
        List<String> names = new ArrayList<>(d.pages);
        DocActivity doc = open(d);
        GridView grid = find(root(doc), GridView.class);
        // the down arrow of page 1
        ((ViewGroup) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(1)).getChildAt(2).performClick();
        // Moving page 1 down swaps the first two pages, giving [1,0,2].
        assertEquals(List.of(names.get(1), names.get(0), names.get(2)), Store.load(ctx, d.id).pages);
        // the up arrow of page 1 does nothing
        ((ViewGroup) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(names.get(1), Store.load(ctx, d.id).pages.get(0));

        // After a move earlier the order is [1,2,0]. Moving the first page later then gives
        // [2,1,0], and deleting the middle page leaves [2,0] and removes its file.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // move earlier
        assertEquals(List.of(names.get(1), names.get(2), names.get(0)), Store.load(ctx, d.id).pages);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // move later
        assertEquals(List.of(names.get(2), names.get(1), names.get(0)), Store.load(ctx, d.id).pages);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // delete
        assertEquals(List.of(names.get(2), names.get(0)), Store.load(ctx, d.id).pages);
        assertFalse(new File(d.dir, names.get(1)).exists());
        assertNotNull(Kit.text(root(doc), "2 pages"));
    }

    /**
     * The document is deleted only after the positive button, and the screen then finishes.
     */
    @Test public void deleteDocumentAsksFirst() throws Exception {
        Store.Doc d = Kit.doc(ctx, 1);
        DocActivity doc = open(d);
        Kit.tap(root(doc), "Delete doc");
        Kit.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(doc.isFinishing());
        Kit.tap(root(doc), "Delete doc");
        Kit.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        assertFalse(d.dir.exists());
    }

    PageActivity page(Store.Doc d, int index) {
        return Robolectric.buildActivity(PageActivity.class, new Intent(ctx, PageActivity.class)
                .putExtra("doc", d.id).putExtra("index", index)).setup().get();
    }

    /**
     * Gray and one Rotate are written into the page file on Save. Afterwards the screen goes back
     * to no rotation and the Original filter.
     */
    @Test public void pageSaveWritesFilterAndRotationIntoTheFile() throws Exception {
        Store.Doc d = Kit.doc(ctx, 1);
        File file = Store.pageFile(d, d.pages.get(0));
        PageActivity pa = page(d, 0);
        Kit.tap(root(pa), "Gray");
        // filterTools is indexed by the filter constants, so only the entry at F_GRAY is selected.
        for (int i = 0; i < 5; i++) assertEquals(i == Img.F_GRAY, pa.filterTools[i].isSelected());
        Kit.tap(root(pa), "Rotate");
        Kit.tap(root(pa), "Save");
        Kit.until(() -> "Saved".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The photo is 900x1200, so after one quarter turn the saved file is 1200x900.
        assertEquals(1200, saved.getWidth());
        assertEquals(900, saved.getHeight());
        // The pixel at (10,10) lies on the desk, whose red 0x2E and blue 0x78 differ by 74. After
        // Gray they must be within 6.
        int desk = saved.getPixel(10, 10);
        int r = (desk >> 16) & 255, b = desk & 255;
        assertTrue("grey, not the blue desk", Math.abs(r - b) < 6);
        // The file now holds the edit, so the screen's pending rotation and filter are reset.
        assertEquals(0, pa.rotation);
        for (int i = 0; i < 5; i++) assertEquals(i == Img.F_ORIGINAL, pa.filterTools[i].isSelected());
    }

    @Test public void deletePageAsksFirst() throws Exception {
        Store.Doc d = Kit.doc(ctx, 2);
        String first = d.pages.get(0);
        PageActivity pa = page(d, 0);
        // The toolbar is the first child of the layout inside the content view. Its child 2 is the
        // trash icon.
        LinearLayout bar = (LinearLayout) ((ViewGroup) ((ViewGroup) pa.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(2).performClick(); // the trash icon
        Kit.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Store.load(ctx, d.id).pages.size());
        bar.getChildAt(2).performClick();
        Kit.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pa.isFinishing());
        assertFalse(Store.load(ctx, d.id).pages.contains(first));
        assertFalse(new File(d.dir, first).exists());
    }
}
