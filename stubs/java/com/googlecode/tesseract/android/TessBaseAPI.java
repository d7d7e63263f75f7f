/*
 * Stand-in for Tesseract's Android binding (com.googlecode.tesseract.android.TessBaseAPI), which
 * no registry here serves. It keeps the calls the app makes and hands the real OCR to Debian's
 * libtesseract (package libtesseract5, language data from tesseract-ocr-ara and -eng) through
 * Tesseract's C API, loaded with JNA. Images go in as 8-bit grey, one byte a pixel.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
    }

    interface CApi extends Library {
        CApi LIB = Native.load("tesseract", CApi.class);
        Pointer TessBaseAPICreate();
        int TessBaseAPIInit3(Pointer api, String datapath, String language);
        void TessBaseAPISetPageSegMode(Pointer api, int mode);
        int TessBaseAPISetVariable(Pointer api, String name, String value);
        void TessBaseAPISetImage(Pointer api, Pointer data, int width, int height, int bytesPerPixel, int bytesPerLine);
        Pointer TessBaseAPIGetUTF8Text(Pointer api);
        void TessDeleteText(Pointer text);
        void TessBaseAPIClear(Pointer api);
        void TessBaseAPIEnd(Pointer api);
        void TessBaseAPIDelete(Pointer api);
    }

    private Pointer api = CApi.LIB.TessBaseAPICreate();
    /** The grey pixels handed to Tesseract, kept alive until the next image. */
    private Memory image;

    /** datapath is the folder that holds tessdata/, as in the Android binding. */
    public boolean init(String datapath, String language) {
        return CApi.LIB.TessBaseAPIInit3(api, new File(datapath, "tessdata").getPath(), language) == 0;
    }

    public void setPageSegMode(int mode) { CApi.LIB.TessBaseAPISetPageSegMode(api, mode); }

    public boolean setVariable(String name, String value) {
        return CApi.LIB.TessBaseAPISetVariable(api, name, value) != 0;
    }

    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            grey[i] = (byte) ((r * 77 + g * 151 + b * 28) >> 8);
        }
        image = new Memory(grey.length);
        image.write(0, grey, 0, grey.length);
        CApi.LIB.TessBaseAPISetImage(api, image, w, h, 1, w);
    }

    public String getUTF8Text() {
        Pointer text = CApi.LIB.TessBaseAPIGetUTF8Text(api);
        if (text == null) return null;
        String s = text.getString(0, "UTF-8");
        CApi.LIB.TessDeleteText(text);
        return s;
    }

    public void clear() { CApi.LIB.TessBaseAPIClear(api); }

    public void recycle() {
        if (api == null) return;
        CApi.LIB.TessBaseAPIEnd(api);
        CApi.LIB.TessBaseAPIDelete(api);
        api = null;
    }
}
