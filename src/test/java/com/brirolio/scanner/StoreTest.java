/*
 * Checks the rules of Store that the library screens depend on: the list comes newest first and
 * leaves out documents with no pages, an unknown id loads as null, and a missing or broken
 * meta.json falls back to the folder's JPEG files. movePage clamps its target, ignores an
 * out-of-range source, and removePage ignores bad indices but deletes the file of a removed page.
 */
package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the library's jobs rest on: listing, loading and page changes in Store. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Test public void listIsNewestFirstAndLeavesOutEmptyDocuments() throws Exception {
        Store.Doc a = Kit.doc(ctx, 1);
        Store.create(ctx); // no pages
        Store.Doc b = Kit.doc(ctx, 1);
        // Setting a to 1000 after b makes a list first even though it was made earlier. The
        // page-less document is left out.
        a.created = b.created + 1000; Store.save(a);
        List<String> ids = new ArrayList<>();
        for (Store.Doc d : Store.list(ctx)) ids.add(d.id);
        assertEquals(List.of(a.id, b.id), ids);
        assertNull(Store.load(ctx, "missing"));
    }

    @Test public void missingOrBrokenMetaFallsBackToJpegFilesByName() throws Exception {
        Store.Doc d = Store.create(ctx);
        // notes.txt is ignored. The two JPEGs must come back as p10_0.jpg then p9_1.jpg, both with
        // meta.json unparseable and with meta.json gone.
        for (String n : new String[]{"p9_1.jpg", "p10_0.jpg", "notes.txt"}) new FileOutputStream(new File(d.dir, n)).close();
        try (FileOutputStream o = new FileOutputStream(new File(d.dir, "meta.json"))) { o.write("{broken".getBytes()); }
        assertEquals(List.of("p10_0.jpg", "p9_1.jpg"), Store.load(ctx, d.id).pages);
        new File(d.dir, "meta.json").delete();
        assertEquals(List.of("p10_0.jpg", "p9_1.jpg"), Store.load(ctx, d.id).pages);
    }

    @Test public void movePageClampsAndRemovePageDeletesTheFile() throws Exception {
        Store.Doc d = Kit.doc(ctx, 3);
        List<String> p = new ArrayList<>(d.pages);
        // A target of 9 clamps to the last slot, giving [1,2,0].
        Store.movePage(d, 0, 9);
        assertEquals(List.of(p.get(1), p.get(2), p.get(0)), Store.load(ctx, d.id).pages);
        // A target of -2 clamps to 0, which restores [0,1,2].
        Store.movePage(d, 2, -2);
        assertEquals(p, Store.load(ctx, d.id).pages);
        // Source index 5 and removal index 7 are both out of range, so the order stays the same.
        Store.movePage(d, 5, 0);
        Store.removePage(d, 7);
        assertEquals(p, Store.load(ctx, d.id).pages);
        // Removing index 1 drops it from the list and deletes its file.
        Store.removePage(d, 1);
        assertEquals(List.of(p.get(0), p.get(2)), Store.load(ctx, d.id).pages);
        assertFalse(new File(d.dir, p.get(1)).exists());
    }
}
