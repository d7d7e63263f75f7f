/*
 * Turns a photographed page into a flat, filtered scan. decode loads a subsampled bitmap, detect
 * finds four page corners on a downscaled luminance copy, warp maps those corners onto an upright
 * rectangle, and filter recolors the result. Detection chains Sobel-style gradients, a threshold,
 * a flood fill for the largest edge blob, that blob's border pixels, a monotone-chain hull and a
 * rotating-calipers rectangle, then order arranges the corners. Corners travel as flat eight-float
 * arrays x0,y0..x3,y3, which warp expects in top-left, top-right, bottom-right, bottom-left order.
 * All filters share one integer-weighted luminance formula and integral-image box sums.
 */
package com.brirolio.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/** Decoding, edge detection, perspective correction and color filters. */
public class Img {
    /**
     * Mode codes shared by filter and filterName; an unlisted code gets the original label, and
     * filter returns an unchanged pixel copy for it.
     */
    public static final int F_ORIGINAL = 0, F_AUTO = 1, F_GRAY = 2, F_BW = 3, F_ENHANCE = 4;

    public static String filterName(int f){
        switch(f){ case F_AUTO:return Ui.s("تلقائي","Auto");case F_GRAY:return Ui.s("رمادي","Gray");
            case F_BW:return Ui.s("أبيض وأسود","B & W");case F_ENHANCE:return Ui.s("وضوح","Enhance");
            default:return Ui.s("الأصل","Original"); }
    }

    /* ---------- I/O ---------- */
    public static Bitmap decode(File f, int maxDim){
        // The first pass only fills outWidth and outHeight, so the full-size image is never held
        // in memory.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int longest = Math.max(o.outWidth, o.outHeight), sample = 1;
        while (longest / sample > maxDim) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
    }

    public static Bitmap rotate(Bitmap b, int deg){
        // Any multiple of 360, including 0 and negatives, returns the same object, so callers must
        // not assume a new bitmap.
        if (deg % 360 == 0) return b;
        Matrix m = new Matrix(); m.postRotate(deg);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // The input is recycled whenever a distinct rotated copy was made, so after this call the
        // caller owns only the returned bitmap.
        if (r != b) b.recycle();
        return r;
    }

    public static void saveJpeg(Bitmap b, File out, int quality) throws Exception {
        boolean ok;
        try (FileOutputStream fos = new FileOutputStream(out)) {
            ok = b.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
        // compress answers false when a write fails, a full disk for one.
        if (!ok) throw new IOException("could not write " + out);
    }

    /* ---------- document detection ---------- */

    /** Returns 4 corners (x0,y0, x1,y1, x2,y2, x3,y3) in source-image coordinates. */
    public static float[] detect(Bitmap src){
        // Detection works on a copy whose long side is at most T pixels; smaller images keep scale
        // 1.
        final int T = 420;
        float s = Math.min(1f, (float) T / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(32, Math.round(src.getWidth() * s));
        int h = Math.max(32, Math.round(src.getHeight() * s));
        Bitmap sm = Bitmap.createScaledBitmap(src, w, h, true);
        int[] px = new int[w * h];
        sm.getPixels(px, 0, w, 0, 0, w, h);
        // createScaledBitmap may hand back src itself when no resize is needed, so only a distinct
        // copy is recycled.
        if (sm != src) sm.recycle();

        int[] lum = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            // Weights sum to 256, so the shift yields a weighted average in 0..255.
            lum[i] = (r * 77 + g * 151 + b * 28) >> 8;
        }
        // gradient magnitude (cheap Sobel)
        int[] grad = new int[w * h];
        long meanGrad = 0;
        // Border rows and columns keep gradient 0, and since the threshold is at least 18 they
        // never become edges.
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int gx = -lum[i - w - 1] - 2 * lum[i - 1] - lum[i + w - 1]
                        + lum[i - w + 1] + 2 * lum[i + 1] + lum[i + w + 1];
                int gy = -lum[i - w - 1] - 2 * lum[i - w] - lum[i - w + 1]
                        + lum[i + w - 1] + 2 * lum[i + w] + lum[i + w + 1];
                // The raw sum can reach 2040; dividing by 4 and capping at 255 keeps gradients on
                // the luminance scale.
                int m = (Math.abs(gx) + Math.abs(gy)) / 4;
                grad[i] = Math.min(255, m);
                meanGrad += grad[i];
            }
        // The mean counts the zero border too and is truncated before scaling, e.g. mean 10 gives
        // threshold 22, while mean 5 gives 11 and is raised to 18.
        int thr = Math.max(18, (int) ((meanGrad / Math.max(1, w * h)) * 2.2));
        boolean[] edge = new boolean[w * h];
        for (int i = 0; i < edge.length; i++) edge[i] = grad[i] > thr;

        // largest connected edge component
        int[] label = new int[w * h];
        int bestLabel = 0, bestSize = 0, cur = 0;
        // Pixels are labelled as they are pushed, so each is pushed once and a stack of w*h
        // entries cannot overflow.
        int[] stack = new int[w * h];
        // 8-connected flood fill; label 0 means unvisited and components are numbered from 1.
        for (int i = 0; i < edge.length; i++) if (edge[i] && label[i] == 0) {
            cur++; int top = 0; int size = 0; stack[top++] = i; label[i] = cur;
            while (top > 0) {
                int p = stack[--top]; size++;
                int px0 = p % w, py0 = p / w;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = px0 + dx, ny = py0 + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        int q = ny * w + nx;
                        if (edge[q] && label[q] == 0) { label[q] = cur; stack[top++] = q; }
                    }
            }
            // Strict comparison keeps the earliest component in scan order on ties.
            if (size > bestSize) { bestSize = size; bestLabel = cur; }
        }
        // The fallback is the small image inset by 4% on each side, later scaled back like any
        // detected quad.
        float[] fallback = inset(w, h);
        if (bestLabel == 0 || bestSize < 60) return scaleUp(fallback, 1f / s);

        // border outline of the largest component -> convex hull -> min rect
        int cap = bestSize + 8;
        int[] ox = new int[cap], oy = new int[cap]; int on = 0;
        for (int p = 0; p < label.length && on < cap; p++) if (label[p] == bestLabel) {
            int px0 = p % w, py0 = p / w; boolean border = false;
            for (int dy = -1; dy <= 1 && !border; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = px0 + dx, ny = py0 + dy;
                    // A pixel is on the outline when any 8-neighbour lies outside the image or
                    // carries another label.
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h || label[ny * w + nx] != bestLabel) { border = true; break; }
                }
            if (border) { ox[on] = px0; oy[on] = py0; on++; }
        }
        if (on < 8) return scaleUp(fallback, 1f / s);
        int[][] hull = hull(ox, oy, on);
        if (hull.length < 3) return scaleUp(fallback, 1f / s);
        float[] quad = minAreaRect(hull);
        if (quad == null) return scaleUp(fallback, 1f / s);
        float narea = area(quad);
        // A rectangle covering under 12% of the small image is treated as noise and replaced by
        // the fallback.
        if (narea < w * 0.12f * h) return scaleUp(fallback, 1f / s);
        // Ordering before scaling is valid because the uniform scale does not change angles or x+y
        // ranking.
        return scaleUp(order(quad), 1f / s);
    }

    static float[] inset(int w, int h){
        float mx = w * 0.04f, my = h * 0.04f;
        // Corners run clockwise on screen from top-left, matching what order produces.
        return new float[]{ mx,my, w-mx,my, w-mx,h-my, mx,h-my };
    }
    static float[] scaleUp(float[] q, float f){
        float[] o = new float[q.length];
        for (int i = 0; i < q.length; i++) o[i] = q[i] * f;
        return o;
    }
    /**
     * Shoelace formula; the absolute value makes winding irrelevant, e.g. square 0,0 10,0 10,10
     * 0,10 sums to 200 and gives 100.
     */
    static float area(float[] q){
        float s = 0;
        for (int i = 0; i < 4; i++){ int j = (i+1) % 4;
            s += q[2*i] * q[2*j+1] - q[2*j] * q[2*i+1]; }
        return Math.abs(s) / 2;
    }

    /**
     * Andrew's monotone chain: points sorted by x then y build a lower then an upper chain, and
     * popping on cross <= 0 drops collinear points so only strict corners remain.
     */
    static int[][] hull(final int[] x, final int[] y, int n){
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, new Comparator<Integer>() {
            public int compare(Integer a, Integer b){
                return (x[a] != x[b]) ? Integer.compare(x[a], x[b]) : Integer.compare(y[a], y[b]);
            }
        });
        int[] hx = new int[2*n + 2], hy = new int[2*n + 2];
        int k = 0;
        for (int i = 0; i < n; i++){
            int p = idx[i];
            while (k >= 2 && cross(hx[k-2], hy[k-2], hx[k-1], hy[k-1], x[p], y[p]) <= 0) k--;
            hx[k] = x[p]; hy[k] = y[p]; k++;
        }
        // Starting the upper pass at t keeps its pops from reaching back into the finished lower
        // chain.
        int t = k + 1;
        for (int i = n - 2; i >= 0; i--){
            int p = idx[i];
            while (k >= t && cross(hx[k-2], hy[k-2], hx[k-1], hy[k-1], x[p], y[p]) <= 0) k--;
            hx[k] = x[p]; hy[k] = y[p]; k++;
        }
        // The last hull entry repeats the first point, so it is dropped.
        int m = Math.max(0, k - 1);
        int[][] out = new int[m][2];
        for (int i = 0; i < m; i++){ out[i][0] = hx[i]; out[i][1] = hy[i]; }
        return out;
    }
    static long cross(int ox, int oy, int ax, int ay, int bx, int by){
        // Long arithmetic keeps the products from overflowing; the sign tells on which side of
        // o->a the point b lies.
        return (long)(ax - ox) * (by - oy) - (long)(ay - oy) * (bx - ox);
    }

    /** Rotating-calipers minimum-area enclosing rectangle. */
    static float[] minAreaRect(int[][] pts){
        // For each hull edge, points are projected onto the unit edge direction (u) and its normal
        // (v); the smallest u-v bounding box wins, since a minimal enclosing rectangle has a side
        // along some hull edge.
        int np = pts.length;
        if (np < 3) return null;
        double best = Double.MAX_VALUE; float[] bq = null;
        for (int i = 0; i < np; i++){
            int[] a = pts[i], b = pts[(i+1) % np];
            double ex = b[0]-a[0], ey = b[1]-a[1], len = Math.hypot(ex, ey);
            // Zero-length edges are skipped; if every edge is skipped the result stays null and
            // detect falls back.
            if (len < 1e-6) continue;
            ex /= len; ey /= len;
            double minU = 1e18, maxU = -1e18, minV = 1e18, maxV = -1e18;
            for (int[] p : pts){
                double u = p[0]*ex + p[1]*ey;
                double v = -p[0]*ey + p[1]*ex;
                minU = Math.min(minU, u); maxU = Math.max(maxU, u);
                minV = Math.min(minV, v); maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            if (area < best){
                best = area;
                bq = new float[8];
                put(bq, 0, minU, minV, ex, ey);
                put(bq, 1, maxU, minV, ex, ey);
                put(bq, 2, maxU, maxV, ex, ey);
                put(bq, 3, minU, maxV, ex, ey);
            }
        }
        return bq;
    }
    /**
     * Inverts the projection: u = x*ex + y*ey and v = -x*ey + y*ex give back x = u*ex - v*ey, y =
     * u*ey + v*ex.
     */
    static void put(float[] q, int i, double u, double v, double ex, double ey){
        q[2*i]   = (float) (u*ex - v*ey);
        q[2*i+1] = (float) (u*ey + v*ex);
    }

    /** Sort corners top-left, top-right, bottom-right, bottom-left. */
    public static float[] order(float[] q){
        // Corners are sorted by angle around their centroid; with y pointing down, rising atan2
        // goes clockwise on screen.
        float cx = 0, cy = 0;
        for (int i = 0; i < 4; i++){ cx += q[2*i]; cy += q[2*i+1]; }
        cx /= 4; cy /= 4;
        Integer[] ord = {0,1,2,3};
        final float fcx = cx, fcy = cy;
        Arrays.sort(ord, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2){
                double a1 = Math.atan2(q[2*o1+1] - fcy, q[2*o1] - fcx);
                double a2 = Math.atan2(q[2*o2+1] - fcy, q[2*o2] - fcx);
                return Double.compare(a1, a2);
            }
        });
        float[] p = new float[8];
        for (int i = 0; i < 4; i++){ p[2*i] = q[2*ord[i]]; p[2*i+1] = q[2*ord[i]+1]; }
        // start at corner with smallest x+y
        int start = 0; float best = Float.MAX_VALUE;
        // Rotating the cyclic order to the corner with the smallest x+y makes the top-left corner
        // first.
        for (int i = 0; i < 4; i++){
            float s = p[2*i] + p[2*i+1];
            if (s < best){ best = s; start = i; }
        }
        float[] r = new float[8];
        for (int i = 0; i < 4; i++){
            r[2*i] = p[2*((start+i)%4)]; r[2*i+1] = p[2*((start+i)%4)+1];
        }
        // make sure it's clockwise in screen coords (positive cross => right-handed)
        float cross = (r[2]-r[0])*(r[5]-r[1]) - (r[3]-r[1])*(r[4]-r[0]);
        if (cross < 0){
            return new float[]{r[0],r[1], r[6],r[7], r[4],r[5], r[2],r[3]};
        }
        return r;
    }

    /* ---------- perspective warp ---------- */

    public static Bitmap warp(Bitmap src, float[] q, int maxDim){
        // The output uses the longer of each pair of opposite sides; bottom width runs from corner
        // 3 to corner 2.
        float wTop = dist(q,0,1), wBot = dist(q,3,2);
        float hL = dist(q,0,3), hR = dist(q,1,2);
        float outW = Math.max(wTop, wBot), outH = Math.max(hL, hR);
        // A degenerate quad returns src itself, not a copy.
        if (outW < 8 || outH < 8) return src;
        // Only shrinks, e.g. 3000x2000 with maxDim 1600 gives factor 0.533 and 1600x1067.
        float down = Math.min(1f, (float) maxDim / Math.max(outW, outH));
        int ow = Math.max(8, Math.round(outW * down));
        int oh = Math.max(8, Math.round(outH * down));
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // Output pixels the mapped source does not cover stay white.
        c.drawColor(0xFFFFFFFF);
        Matrix m = new Matrix();
        // Maps the four corners onto the output rectangle with a perspective matrix; the corners
        // must be in top-left, top-right, bottom-right, bottom-left order or the page comes out
        // mirrored or twisted.
        m.setPolyToPoly(q, 0, new float[]{0,0, ow,0, ow,oh, 0,oh}, 0, 4);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // clip drawing to the output bounds
        Path clip = new Path();
        clip.addRect(0, 0, ow, oh, Path.Direction.CW);
        c.clipPath(clip);
        c.drawBitmap(src, m, p);
        return out;
    }

    static float dist(float[] q, int i, int j){
        return (float) Math.hypot(q[2*i]-q[2*j], q[2*i+1]-q[2*j+1]);
    }

    /* ---------- filters: adaptive local-mean lighting + colour ---------- */

    /** Applies the requested filter. Returns a NEW bitmap (or source when ORIGINAL). */
    public static Bitmap filter(Bitmap src, int mode){
        // ORIGINAL returns the same object; every other mode returns a new bitmap and leaves src
        // untouched, so the caller owns both.
        if (mode == F_ORIGINAL) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w*h];
        src.getPixels(px, 0, w, 0, 0, w, h);

        switch (mode){
            case F_GRAY:    gray(px); break;
            case F_AUTO:    auto(px); break;
            case F_BW:      bw(px, w, h); break;
            case F_ENHANCE: enhance(px, w, h); break;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    static void gray(int[] px){
        for (int i = 0; i < px.length; i++){
            int r = (px[i]>>16)&255, g = (px[i]>>8)&255, b = px[i]&255;
            int l = (r*77 + g*151 + b*28) >> 8;
            // Writes luminance to all three channels and forces full opacity.
            px[i] = 0xFF000000 | (l<<16) | (l<<8) | l;
        }
    }

    /** Contrast stretch with 2% percentile clipping. */
    static void auto(int[] px){
        int[] hist = new int[256];
        for (int v : px){ int r=(v>>16)&255,g=(v>>8)&255,b=v&255;
            hist[(r*77+g*151+b*28)>>8]++; }
        // clip is 2% of the pixel count; lo is the first level from the dark end whose running
        // count exceeds it, hi likewise from the bright end.
        int total = px.length, lo = 0, hi = 255, acc = 0, clip = (int)(total*0.02);
        for (lo = 0; lo < 256; lo++){ acc += hist[lo]; if (acc > clip) break; }
        acc = 0;
        for (hi = 255; hi >= 0; hi--){ acc += hist[hi]; if (acc > clip) break; }
        // A range under 24 levels falls back to 0..255 so the gain stays bounded.
        if (hi - lo < 24){ lo = 0; hi = 255; }
        // Example: lo 40 and hi 220 give gain 255/180, so channel 130 maps to 127; each channel
        // uses the luminance bounds, so colors scale together.
        float gain = 255f / (hi - lo);
        for (int i = 0; i < px.length; i++){
            int r=(px[i]>>16)&255,g=(px[i]>>8)&255,b=px[i]&255;
            r = clamp((int)((r-lo)*gain)); g = clamp((int)((g-lo)*gain));
            b = clamp((int)((b-lo)*gain));
            px[i] = 0xFF000000 | (r<<16) | (g<<8) | b;
        }
    }
    static int clamp(int v){ return v<0?0: v>255?255: v; }

    /**
     * Divides each pixel by its local-mean background to remove uneven lighting,
     * then stretches the contrast.
     */
    static void enhance(int[] px, int w, int h){
        // grayscale once
        int[] g = new int[px.length];
        for (int i = 0; i < px.length; i++){
            int r=(px[i]>>16)&255,gg=(px[i]>>8)&255,b=px[i]&255;
            g[i] = (r*77+gg*151+b*28)>>8;
        }
        // Window radius is a twelfth of the shorter side, at least 8, e.g. 1200 px gives 100 and a
        // 201-pixel box.
        int wide = Math.max(8, Math.min(w, h) / 12);
        long[] iw = integral(g, w, h);
        for (int i = 0; i < px.length; i++){
            int x = i % w, y = i / w;
            int localW = boxMean(iw, w, h, x, y, wide);
            // A floor of 1 avoids division by zero in fully black areas.
            int bg = Math.max(1, localW);
            int r=(px[i]>>16)&255,gg=(px[i]>>8)&255,b=px[i]&255;
            // A channel equal to its local background becomes 255 and darker ones scale down, e.g.
            // 100 over background 200 gives 127.
            r = clamp(r*255/bg); gg = clamp(gg*255/bg); b = clamp(b*255/bg);
            px[i] = 0xFF000000 | (r<<16) | (gg<<8) | b;
        }
        // a little contrast stretch so paper goes to clean white
        auto(px);
    }

    /** Sauvola-style adaptive binarisation -> strong pure black text on pure white. */
    static void bw(int[] px, int w, int h){
        int[] g = new int[px.length];
        for (int i = 0; i < px.length; i++){
            int r=(px[i]>>16)&255,gg=(px[i]>>8)&255,b=px[i]&255;
            g[i] = (r*77+gg*151+b*28)>>8;
        }
        // Window radius is a fourteenth of the shorter side, at least 10.
        int r = Math.max(10, Math.min(w, h) / 14);
        long[] is = integral(g, w, h), is2 = integral2(g, w, h);
        for (int idx = 0; idx < px.length; idx++){
            int x = idx % w, y = idx / w;
            int x0 = Math.max(0, x-r), y0 = Math.max(0, y-r);
            int x1 = Math.min(w-1, x+r), y1 = Math.min(h-1, y+r);
            double sum = rect(is, w, x0, y0, x1, y1);
            double sum2 = rect(is2, w, x0, y0, x1, y1);
            // The window is clipped at image edges, so the pixel count is taken from the clipped
            // bounds.
            double n = (long)(x1-x0+1) * (y1-y0+1);
            double mean = sum / n;
            double var = Math.max(0, sum2/n - mean*mean);
            double sd = Math.sqrt(var);
            double k = 0.25, R = 128.0;
            // Sauvola threshold; e.g. mean 200 and sd 20 give 200*(1-0.25*(1-0.156)) about 158,
            // while a flat area with sd 0 gets 0.75 of its mean.
            double thr = mean * (1 - k * (1 - sd / R));
            // A pixel turns black only when at least 6 levels under the threshold, which keeps
            // faint noise on paper white.
            int v = (g[idx] < thr - 6) ? 0 : 255;
            px[idx] = 0xFF000000 | (v<<16) | (v<<8) | v;
        }
    }

    static long[] integral(int[] v, int w, int h){
        // An extra zero row and column let rect read any inclusive box without bounds checks; s at
        // (y+1, x+1) holds the sum over rows 0..y and columns 0..x.
        long[] s = new long[(w+1)*(h+1)];
        for (int y = 0; y < h; y++){
            long row = 0;
            for (int x = 0; x < w; x++){
                row += v[y*w+x];
                s[(y+1)*(w+1)+(x+1)] = s[y*(w+1)+(x+1)] + row;
            }
        }
        return s;
    }
    static long[] integral2(int[] v, int w, int h){
        long[] s = new long[(w+1)*(h+1)];
        for (int y = 0; y < h; y++){
            long row = 0;
            for (int x = 0; x < w; x++){
                // Squared values feed the variance in bw; long sums avoid overflow on large
                // images.
                long c = v[y*w+x]; row += c*c;
                s[(y+1)*(w+1)+(x+1)] = s[y*(w+1)+(x+1)] + row;
            }
        }
        return s;
    }
    /**
     * Inclusive box sum from four corner lookups by inclusion-exclusion.
     */
    static double rect(long[] s, int w, int x0, int y0, int x1, int y1){
        return s[(y1+1)*(w+1)+(x1+1)] - s[y0*(w+1)+(x1+1)]
             - s[(y1+1)*(w+1)+x0] + s[y0*(w+1)+x0];
    }
    /**
     * Averages a box of up to (2r+1)^2 pixels, clipped to the image and truncated to int.
     */
    static int boxMean(long[] s, int w, int h, int x, int y, int r){
        int x0 = Math.max(0, x-r), y0 = Math.max(0, y-r);
        int x1 = Math.min(w-1, x+r), y1 = Math.min(h-1, y+r);
        double sum = rect(s, w, x0, y0, x1, y1);
        double n = (double)(x1-x0+1)*(y1-y0+1);
        return (int)(sum/n);
    }
}
