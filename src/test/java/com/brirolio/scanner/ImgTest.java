/*
 * Checks Img's geometry and pixel helpers on Robolectric bitmaps: the ordering of a quad's
 * corners, page detection on a Kit photo with a fallback on a blank image, the filter modes, a
 * JPEG write that fails, and quarter-turn rotation. Each test builds its own bitmaps, so nothing
 * carries over between tests.
 */
package com.brirolio.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that crop, filters and rotation rest on, in Img. */
@RunWith(RobolectricTestRunner.class)
public class ImgTest {

    @Test public void orderPutsCornersTopLeftClockwiseWhateverTheInput() {
        // The quad is a flat array of four x,y pairs. The expected order is top-left (10,10),
        // top-right (90,12), bottom-right (88,95), bottom-left (8,90).
        float[] expected = {10, 10, 90, 12, 88, 95, 8, 90};
        // Both inputs hold the same four points, so each must come out as the same ordered array.
        float[][] inputs = {
                {88, 95, 10, 10, 8, 90, 90, 12},
                {8, 90, 88, 95, 90, 12, 10, 10}, // counter-clockwise
        };
        for (float[] q : inputs) assertArrayEquals(expected, Img.order(q), 0f);
    }

    @Test public void detectFindsThePageAndFallsBackOnABlankImage() throws Exception {
        // Kit.photo draws a 660x920 page on a 900x1200 desk, with the page at x 120..780 and y
        // 140..1060.
        Bitmap photo = Img.decode(Kit.photo(RuntimeEnvironment.getApplication(), "TEXT"), 2400);
        float[] q = Img.detect(photo);
        float[] page = {120, 140, 780, 140, 780, 1060, 120, 1060};
        // The 20 px tolerance absorbs JPEG blur along the page edges.
        for (int i = 0; i < 8; i++) assertEquals(page[i], q[i], 20);
        Bitmap blank = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        // A uniform white image has no page edge to find, so detect must return the same quad as
        // Img.inset for that size.
        assertArrayEquals(Img.inset(400, 300), Img.detect(blank), 0.5f);
    }

    @Test public void filtersRecolourAndOriginalKeepsTheBitmap() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The background has R 0xC8. The dark bar covers x 20..39 and y 28..33, so (30,30) lies
        // inside it and (5,5) lies on the background.
        b.eraseColor(0xFFC89650);
        for (int x = 20; x < 40; x++) for (int y = 28; y < 34; y++) b.setPixel(x, y, 0xFF201810);
        assertSame(b, Img.filter(b, Img.F_ORIGINAL));
        int g = Img.filter(b, Img.F_GRAY).getPixel(5, 5);
        // A grey pixel has equal red, green and blue channels.
        assertTrue(((g >> 16) & 255) == (g & 255) && ((g >> 8) & 255) == (g & 255));
        Bitmap bw = Img.filter(b, Img.F_BW);
        assertEquals(0xFFFFFFFF, bw.getPixel(5, 5));
        assertEquals(0xFF000000, bw.getPixel(30, 30));
        int auto = Img.filter(b, Img.F_AUTO).getPixel(5, 5);
        // Auto must lift the red channel above the source value of 0xC8.
        assertTrue("stretched brighter", ((auto >> 16) & 255) > 0xC8);
        int enhanced = Img.filter(b, Img.F_ENHANCE).getPixel(5, 5);
        assertTrue("paper goes bright", ((enhanced >> 16) & 255) > 0xF0);
    }

    @Test public void jpegThatCannotBeWrittenIsReportedNotSaved() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        java.io.File full = new java.io.File("/dev/full"); // a disk with no space left
        // Img.saveJpeg throws the write error, while ImageProc.saveJpeg reports the same failure
        // as false.
        assertThrows(java.io.IOException.class, () -> Img.saveJpeg(b, full, 90));
        assertFalse(ImageProc.saveJpeg(b, full, 90));
    }

    @Test public void rotateTurnsByQuartersAndKeepsFullTurns() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, 0xFFFF0000);
        // A full turn returns the same object, while 90 degrees builds a new bitmap with its sides
        // swapped.
        assertSame(b, Img.rotate(b, 360));
        Bitmap r = Img.rotate(b, 90);
        assertNotSame(b, r);
        assertEquals(20, r.getWidth());
        assertEquals(40, r.getHeight());
        // The red pixel at (0,0) of the 40x20 image lands at (19,0) of the 20x40 result, which is
        // a clockwise turn: the new x is 19 - 0 and the new y is 0.
        assertEquals(0xFFFF0000, r.getPixel(19, 0));
    }
}
