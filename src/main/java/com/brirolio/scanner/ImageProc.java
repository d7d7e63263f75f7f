/*
 * Finds a sheet of paper in a photo, straightens it and cleans it up, all on the device.
 * detectQuad works on a downscaled grayscale copy to pick the paper's four corners, warp maps that
 * quadrilateral onto an upright rectangle, and filter flattens uneven lighting before producing a
 * black-and-white, sharpened gray or colour-corrected bitmap. All corner arrays use one order: 0
 * top-left, 1 top-right, 2 bottom-right, 3 bottom-left; detectQuad and defaultQuad produce it and
 * warp depends on it. Every method is static and allocates its own buffers, and the I/O helpers
 * load size-bounded bitmaps, save JPEGs and rotate.
 */
package com.brirolio.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;

/** حزمة المعالجة أوفلاين + كشف الورقة (مجموع أقصى/أدنى + فروقات). */
public class ImageProc {

    /**
     * Ids for filter; any id other than 0, 2 or 3, including F_ENHANCE, takes the full colour
     * path.
     */
    public static final int F_ORIGINAL = 0, F_ENHANCE = 1, F_BW = 2, F_GRAY = 3;
    /**
     * Unsharp-mask weight: Yf = Y2 + (Y2 - blur) * 0.75, so a pixel of 100 next to a blur of 120
     * becomes 85 and dark strokes deepen.
     */
    private static final float SHARPEN = 0.75f;
    /** مستوى سطوع الورقة المستهدف بعد تصحيح الإضاءة. */
    private static final int PAPER_TARGET = 238;

    /** مستطيل افتراضي بنسبة 90%×90% من الصورة. */
    public static PointF[] defaultQuad(int w, int h) {
        // A 5% inset on each side; for 1000x800 the corners are (50,40), (950,40), (950,760),
        // (50,760), in the same clockwise order as detectQuad.
        float mx = w * 0.05f, my = h * 0.05f;
        return new PointF[]{
                new PointF(mx, my), new PointF(w - mx, my),
                new PointF(w - mx, h - my), new PointF(mx, h - my)};
    }

    /**
     * كشف حواف الورقة (Otsu + تحقق ذاتي من سطوع الخلفية)، ثم استخلاص الزوايا بمجموع أقصى/أدنى
     * وفروق (س−ص). يُعيد مستطيل بديل إن بدا الكشف ضعيفاً.
     */
    public static PointF[] detectQuad(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        PointF[] fallback = defaultQuad(w, h);

        // تصغير لمعالجة سريعة
        float scale = Math.min(1f, 760f / Math.max(w, h));
        // Only shrinks, so the long side is at most 760; 4000x3000 gives scale 0.19 and a 760x570
        // working image.
        int sw = Math.max(48, Math.round(w * scale)), sh = Math.max(48, Math.round(h * scale));
        // When no resize is needed small is the caller's bitmap, which is why the recycle below
        // checks small != src.
        Bitmap small = (sw == w && sh == h) ? src : Bitmap.createScaledBitmap(src, sw, sh, true);

        final int n = sw * sh;
        int[] px = new int[n];
        small.getPixels(px, 0, sw, 0, 0, sw, sh);
        if (small != src) small.recycle();

        int[] gray = new int[n];
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) {
            int c = px[i];
            // Integer luma whose weights add to 256, so the shift by 8 keeps 0..255; pure white
            // gives 255*256 >> 8 = 255.
            int y = ((c >> 16 & 0xff) * 77 + (c >> 8 & 0xff) * 151 + (c & 0xff) * 28) >> 8;
            gray[i] = y;
            hist[y]++;
        }
        int thr = otsu(hist, n);

        // سطوع إطار الصورة → حدّد إن كانت الخلفية فاتحة (نتوقع ورقة فاتحة) أم لا
        int ring = Math.max(2, Math.min(sw, sh) / 12);
        // Averages gray over a frame band; ring is 1/12 of the shorter side, at least 2, which is
        // 47 pixels for 760x570.
        long bsum = 0;
        int bcount = 0;
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++)
                if (x < ring || y < ring || x >= sw - ring || y >= sh - ring) {
                    bsum += gray[y * sw + x];
                    bcount++;
                }
        double border = (double) bsum / Math.max(1, bcount);
        // The extra 8 biases toward light paper; with thr 120 and a frame mean of 90, pixels above
        // 120 become the paper candidates.
        boolean lightFg = border < thr + 8;   // ورقة فاتحة على خلفية داكنة

        boolean[] mask = new boolean[n];
        for (int i = 0; i < n; i++)
            mask[i] = lightFg ? gray[i] > thr : gray[i] < thr;

        // أكبر مكوّن متصل (بحث بمكدّس)
        boolean[] vis = new boolean[n];
        // A stack of n entries is enough because vis is set before each push, so every pixel is
        // pushed at most once.
        int[] stack = new int[n];
        int bestSize = 0, bestStart = 0;
        // Components are stored back to back in comp, each taking the slice [from, compLen), so
        // the winning one can be read again later without a second flood fill.
        int[] comp = new int[n];
        int compLen = 0;
        for (int s0 = 0; s0 < n; s0++) {
            if (!mask[s0] || vis[s0]) continue;
            int sp = 0;
            stack[sp++] = s0;
            vis[s0] = true;
            int from = compLen;
            while (sp > 0) {
                int idx = stack[--sp];
                comp[compLen++] = idx;
                int x = idx % sw, y = idx / sw;
                // Four-connected neighbours; the x bounds keep idx-1 and idx+1 from wrapping onto
                // the adjacent row.
                if (x > 0 && mask[idx - 1] && !vis[idx - 1]) {
                    vis[idx - 1] = true;
                    stack[sp++] = idx - 1;
                }
                if (x < sw - 1 && mask[idx + 1] && !vis[idx + 1]) {
                    vis[idx + 1] = true;
                    stack[sp++] = idx + 1;
                }
                if (y > 0 && mask[idx - sw] && !vis[idx - sw]) {
                    vis[idx - sw] = true;
                    stack[sp++] = idx - sw;
                }
                if (y < sh - 1 && mask[idx + sw] && !vis[idx + sw]) {
                    vis[idx + sw] = true;
                    stack[sp++] = idx + sw;
                }
            }
            int size = compLen - from;
            // The strict comparison keeps the earlier component in scan order when two are the
            // same size.
            if (size > bestSize) {
                bestSize = size;
                bestStart = from;
            }
        }

        // The paper must cover at least 6% of the working image, 25992 pixels for 760x570.
        int minSize = (int) (n * 0.06);
        if (bestSize < minSize) return fallback;
        // الورقة يجب أن تختلف سطوعياً عن خلفية الإطار — وإلا فالمكوّن غالباً هو الخلفية نفسها
        {
            // Mean gray of the winning component; within 12 levels of the frame mean it is treated
            // as background rather than paper.
            long fin = 0;
            for (int k = bestStart; k < bestStart + bestSize; k++) fin += gray[comp[k]];
            double fgMean = (double) fin / bestSize;
            if (Math.abs(fgMean - border) < 12) return fallback; // نص/خلفية فقط، لا ورقة واضحة
        }

        // مجموع/فرق أقصى وأدنى داخل المكوّن
        double minS = Double.MAX_VALUE, maxS = -Double.MAX_VALUE;
        // Top-left minimises x+y, bottom-right maximises it, top-right maximises x-y and
        // bottom-left minimises it.
        double minD = Double.MAX_VALUE, maxD = -Double.MAX_VALUE;
        for (int k = bestStart; k < bestStart + bestSize; k++) {
            int idx = comp[k], x = idx % sw, y = idx / sw;
            double s = x + y, d = x - y;
            if (s < minS) minS = s;
            if (s > maxS) maxS = s;
            if (d < minD) minD = d;
            if (d > maxD) maxD = d;
        }
        // Band width in pixels; 760+570 gives about 8, so every pixel within 8 of an extreme is
        // averaged into that corner, which smooths out a single stray pixel.
        double band = (sw + sh) * 0.006;  // نطاق الزاوية

        double[] cx = new double[4], cy = new double[4];
        int[] cc = new int[4];
        // 0: min(s)   1: max(d)   2: max(s)   3: min(d)
        for (int k = bestStart; k < bestStart + bestSize; k++) {
            int idx = comp[k], x = idx % sw, y = idx / sw;
            double s = x + y, d = x - y;
            int corner = -1;
            // The else-if chain gives a pixel near two extremes to the lower index only, so every
            // pixel counts toward at most one corner.
            if (s - minS < band) corner = 0;        // أقصى اليسار-الأعلى
            else if (d - maxD > -band) corner = 1;  // أقصى اليمين-الأعلى
            else if (maxS - s < band) corner = 2;   // أقصى اليمين-الأسفل
            else if (minD - d > -band) corner = 3;  // أقصى اليسار-الأسفل
            if (corner >= 0) {
                cx[corner] += x;
                cy[corner] += y;
                cc[corner]++;
            }
        }

        PointF[] q = new PointF[4];
        for (int i = 0; i < 4; i++) {
            // The extreme pixels themselves satisfy their band test, so a corner stays empty only
            // when all its candidates went to an earlier index.
            if (cc[i] == 0) return fallback;
            q[i] = new PointF((float) (cx[i] / cc[i]), (float) (cy[i] / cc[i]));
        }

        // منطقيّة الترتيب (يسار/يمين، أعلى/أسفل) وإلا فالمكوّن ليس ورقة
        if (q[0].x > sw * 0.6f || q[1].x < sw * 0.4f || q[2].y < sh * 0.4f || q[0].y > sh * 0.6f)
            return fallback;

        // مساحة الرباعي (شُوليس) < 12% من الصورة → غالباً غير ورقة (مكوّن جزئي/ظلّ)
        double area = polyArea(q);
        // Rejects quads under 12% of the working area, 51984 square pixels for 760x570.
        if (area < sw * 0.12 * sh) return fallback;

        // رجّع للأحجام الأصلية وقصّ ضمن الحدود
        float sx = (float) w / sw, sy = (float) h / sh;
        // Maps back to full size; with w 4000 and sw 760, sx is about 5.26, so x 100 becomes 526,
        // then each coordinate is clamped into the image.
        for (int i = 0; i < 4; i++)
            q[i] = new PointF(clamp(q[i].x * sx, 0, w - 1), clamp(q[i].y * sy, 0, h - 1));
        return q;
    }

    /**
     * Shoelace formula over the vertices in order, wrapping from 3 back to 0; abs makes the
     * winding direction irrelevant, so (0,0),(10,0),(10,10),(0,10) sums to 200 and returns 100.
     */
    private static double polyArea(PointF[] q) {
        double a = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            a += q[i].x * q[j].y - q[j].x * q[i].y;
        }
        return Math.abs(a) / 2.0;
    }

    /**
     * Otsu: picks the t that maximises wB*wF*(mB-mF)^2, where the background class holds levels up
     * to and including t, so callers treat gray > thr as the light side.
     */
    private static int otsu(int[] hist, int total) {
        double sum = 0;
        for (int t = 0; t < 256; t++) sum += t * (double) hist[t];
        double sumB = 0;
        int wB = 0, wF;
        double var, max = -1;
        // Stays 128 when no split exists, e.g. an image of one gray level, where wF hits 0 at the
        // first non-empty bin and the loop breaks.
        int best = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            wF = total - wB;
            if (wF == 0) break;
            sumB += t * (double) hist[t];
            double mB = sumB / wB, mF = (sum - sumB) / wF;
            var = (double) wB * wF * (mB - mF) * (mB - mF);
            if (var > max) {
                max = var;
                best = t;
            }
        }
        return best;
    }

    /** يقصّ/يقوّم المنطقة الرباعية إلى مستطيل، ويحد الناتج إلى maxEdge. */
    public static Bitmap warp(Bitmap src, PointF[] q, int maxEdge) {
        // Returns the input object itself, not a copy, for an unusable quad.
        if (q == null || q.length < 4) return src;

        float wTop = dist(q[0], q[1]), wBot = dist(q[3], q[2]);
        float hL = dist(q[0], q[3]), hR = dist(q[1], q[2]);
        // The longer of each pair of opposite edges sets the output size, so a trapezoid is never
        // shrunk.
        float outW = Math.max(wTop, wBot), outH = Math.max(hL, hR);
        if (outW < 16 || outH < 16) return src;

        // Scales down only; outW 2000, outH 1500 and maxEdge 1600 give s 0.8 and a 1600x1200
        // result.
        float s = Math.min(1f, maxEdge / Math.max(outW, outH));
        int W = Math.max(16, Math.round(outW * s)), H = Math.max(16, Math.round(outH * s));

        Bitmap dst = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        // Filling white first means any part the mapping leaves uncovered reads as paper.
        canvas.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        float[] s4 = {q[0].x, q[0].y, q[1].x, q[1].y, q[2].x, q[2].y, q[3].x, q[3].y};
        // Maps q[0] to the top-left, q[1] top-right, q[2] bottom-right and q[3] bottom-left, so q
        // must follow that order or the output is mirrored or twisted.
        float[] d4 = {0, 0, W, 0, W, H, 0, H};
        Matrix m = new Matrix();
        // With four point pairs setPolyToPoly solves a perspective mapping and returns false when
        // none exists, e.g. for collinear corners; the fallback then stretches the axis-aligned
        // bounding box without perspective.
        if (m.setPolyToPoly(s4, 0, d4, 0, 4)) {
            canvas.drawBitmap(src, m, p);
        } else {
            float l = Math.min(Math.min(q[0].x, q[1].x), Math.min(q[2].x, q[3].x));
            float t0 = Math.min(Math.min(q[0].y, q[1].y), Math.min(q[2].y, q[3].y));
            float r = Math.max(Math.max(q[0].x, q[1].x), Math.max(q[2].x, q[3].x));
            float b = Math.max(Math.max(q[0].y, q[1].y), Math.max(q[2].y, q[3].y));
            canvas.drawBitmap(src, new Rect((int) l, (int) t0, (int) r, (int) b),
                    new Rect(0, 0, W, H), p);
        }
        return dst;
    }

    private static float dist(PointF a, PointF b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static Bitmap filter(Bitmap src, int filterId) {
        // F_ORIGINAL returns src itself; every other id returns a newly created bitmap.
        if (filterId == F_ORIGINAL) return src;
        int w = src.getWidth(), h = src.getHeight();
        int n = w * h;
        int[] src0 = new int[n];
        src.getPixels(src0, 0, w, 0, 0, w, h);
        int[] Y = new int[n];
        for (int i = 0; i < n; i++) {
            int c = src0[i];
            Y[i] = ((c >> 16 & 0xff) * 77 + (c >> 8 & 0xff) * 151 + (c & 0xff) * 28) >> 8;
        }

        // خلفية إضاءة بدقّة منخفضة
        int[] bgDim = new int[2];
        // bgDim receives the grid size that sampleSmall needs to read bg.
        int[] bg = illumination(Y, w, h, bgDim);

        int[] Yn = new int[n];
        for (int y = 0; y < h; y++) {
            int base = y * w;
            for (int x = 0; x < w; x++) {
                // The floor of 26 caps the gain and avoids dividing by near zero; a background of
                // 170 gives g = 238/170 = 1.4, so a pixel of 150 becomes 210.
                int B = Math.max(26, sampleSmall(bg, bgDim[0], bgDim[1], x, y, w, h));
                float g = PAPER_TARGET / (float) B;
                if (g < 0.7f) g = 0.7f;
                if (g > 3.4f) g = 3.4f;
                Yn[base + x] = clampI(Math.round(Y[base + x] * g));
            }
        }

        // لمسة Levels لتعظيم النقاء بعد التبييض
        int[] lut = stretchLut(Yn);
        // Remaps through the 2%/98% stretch so the whitened paper reaches 255 and ink reaches 0.
        int[] Y2 = new int[n];
        for (int i = 0; i < n; i++) Y2[i] = lut[Yn[i]];

        // Black-and-white thresholds the stretched luma before sharpening, so the unsharp halo
        // never reaches it.
        if (filterId == F_BW) return bw(Y2, w, h);

        // Radius 2 means a 5x5 mean, the base for the unsharp mask below.
        int[] blurY = boxBlur(Y2, w, h, 2);
        int[] Yf = new int[n];
        for (int i = 0; i < n; i++)
            Yf[i] = clampI(Math.round(Y2[i] + (Y2[i] - blurY[i]) * SHARPEN));
        if (filterId == F_GRAY) {
            int[] go = new int[n];
            for (int i = 0; i < n; i++) {
                int v = Yf[i];
                go[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
            Bitmap og = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            og.setPixels(go, 0, w, 0, 0, w, h);
            return og;
        }

        // توازن أبيض مستنتج من البيكسلات الفاتحة (خلفية الورقة)
        float[] wb = whiteBalance(src0, Y2, n);
        // Colour path: original RGB is scaled by the luma correction and white balance, then gets
        // the same sharpening delta as the gray path.
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int c = src0[i];
            // k carries both illumination and levels into colour; Y 120 mapped to Y2 210 gives k
            // 1.75 for every channel of that pixel.
            float k = (Y[i] > 0) ? (Y2[i] / (float) Y[i]) : 1f; // نسبة تصحيح الإضاءة
            int r = clampI(Math.round(((c >> 16) & 0xff) * k * wb[0]));
            int gr = clampI(Math.round(((c >> 8) & 0xff) * k * wb[1]));
            int b = clampI(Math.round((c & 0xff) * k * wb[2]));
            int d = Yf[i] - Y2[i];   // إبراز التفاصيل (خطوط/حبر)
            // softTop runs after the detail delta, so bright paper is compressed while darkened
            // ink strokes keep their full delta.
            r = softTop(clampI(r + d));
            gr = softTop(clampI(gr + d));
            b = softTop(clampI(b + d));
            out[i] = 0xff000000 | (r << 16) | (gr << 8) | b;
        }
        Bitmap o = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        o.setPixels(out, 0, w, 0, 0, w, h);
        return o;
    }

    /** يستنتج أمثال التوازن الأبيض من البيكسلات الفاتحة (خلفية الورقة). */
    private static float[] whiteBalance(int[] rgb, int[] Y2, int n) {
        long sr = 0, sg = 0, sb = 0;
        int cnt = 0;
        // Samples every seventh pixel and uses only those whose corrected luma is at least 200,
        // taken to be paper.
        for (int i = 0; i < n; i += 7) {
            if (Y2[i] >= 200) {
                int c = rgb[i];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
                cnt++;
            }
        }
        // With fewer than 200 bright samples the estimate is too thin, so the gains stay neutral.
        if (cnt < 200) return new float[]{1f, 1f, 1f};
        float mr = sr / (float) cnt, mg = sg / (float) cnt, mb = sb / (float) cnt;
        float avg = (mr + mg + mb) / 3f;
        // Each gain pulls its channel mean toward the gray average; means 240, 230, 210 give about
        // 0.944, 0.986, 1.079, softened below to 0.964, 0.991, 1.051.
        float sr2 = avg / Math.max(1f, mr), sg2 = avg / Math.max(1f, mg), sb2 = avg / Math.max(1f, mb);
        float k = 0.65f;          // قوة التصحيح
        float[] wb = new float[3];
        // مرّ المكاسب عبر (1 + k*(gain-1)) وحدّدها ضمن [0.82، 1.22]
        float[] gs = {sr2, sg2, sb2};
        for (int i = 0; i < 3; i++) {
            float g = 1f + k * (gs[i] - 1f);
            float lo = 0.82f, hi = 1.22f;
            if (g < lo) g = lo;
            if (g > hi) g = hi;
            wb[i] = g;
        }
        return wb;
    }

    /** تحويل أبيض/أسود محلي: عتبة Sauvola. */
    private static Bitmap bw(int[] Y, int w, int h) {
        // 1) تصغير إلى مستوى 2 للثبات والأداء
        int dw = Math.max(16, w / 2), dh = Math.max(16, h / 2);
        // Works at half resolution, at least 16 per side, so the window covers more page per cell.
        int[] d = downsample(Y, w, h, dw, dh);
        // 2) متوسط ومربّع المتوسط على الشبكة المصغّرة
        int win = Math.max(9, Math.min(dw, dh) / 14);
        // Forced odd so radius win/2 gives a 2r+1 window equal to win; dw 500, dh 700 give win 35
        // and r 17.
        if (win % 2 == 0) win++;
        int r = win / 2;
        int[] mean = boxBlur(d, dw, dh, r);
        int dn = dw * dh;
        int[] sq = new int[dn];
        // Squares reach 65025 at most, so the blurred mean of squares is E[x^2] for the variance
        // below.
        for (int i = 0; i < dn; i++) sq[i] = d[i] * d[i];
        int[] meanSq = boxBlur(sq, dw, dh, r);
        // 3) عتبة Sauvola على الشبكة المصغّرة
        int[] mask = new int[dn];
        double k = 0.34, rdyn = 128; // معامل Sauvola ونطاق الانحراف المعياري
        for (int i = 0; i < dn; i++) {
            double m = mean[i];
            // Variance is E[x^2] - E[x]^2; both blurs truncate, so it can come out slightly
            // negative, which the next line turns into sd 0.
            double var = meanSq[i] - m * m;
            double sd = var > 0 ? Math.sqrt(var) : 0;
            // Sauvola threshold m*(1 + k*(sd/128 - 1)); mean 200 with sd 10 gives 137, so flat
            // paper needs a pixel well below its mean to turn black.
            int th = (int) Math.round(m * (1 + k * (sd / rdyn - 1)));
            mask[i] = clampI(th);
        }
        // 4) ترجيع العتبة إلى الحجم الأصلي بالاستيفاء ثنائي الخطّ: أسود = نص، أبيض = ورقة
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int base = y * w;
            for (int x = 0; x < w; x++) {
                int T = sampleSmall(mask, dw, dh, x, y, w, h);
                // Subtracting 4 demands a clear margin below the threshold, which keeps faint
                // noise on paper white.
                int thr = T - 4;
                out[base + x] = (Y[base + x] < thr) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap outB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outB.setPixels(out, 0, w, 0, 0, w, h);
        return outB;
    }

    /** تصغير بالمتوسط (Area averaging) من w×h إلى dw×dh. */
    private static int[] downsample(int[] s, int w, int h, int dw, int dh) {
        // Each output cell averages the source block [x0,x1) by [y0,y1); w 10 to dw 4 gives column
        // ranges 0-2, 2-5, 5-7, 7-10.
        int[] o = new int[dw * dh];
        for (int oy = 0; oy < dh; oy++) {
            int y0 = oy * h / dh, y1 = Math.max(y0 + 1, (oy + 1) * h / dh);
            for (int ox = 0; ox < dw; ox++) {
                // The max with x0+1 keeps a block non-empty even when dw exceeds w.
                int x0 = ox * w / dw, x1 = Math.max(x0 + 1, (ox + 1) * w / dw);
                long sum = 0;
                int cnt = 0;
                for (int y = y0; y < y1; y++) {
                    int base = y * w;
                    for (int x = x0; x < x1; x++) {
                        sum += s[base + x];
                        cnt++;
                    }
                }
                o[oy * dw + ox] = (int) (sum / Math.max(1, cnt));
            }
        }
        return o;
    }

    /** خلفية إضاءة بدقّة منخفضة. يُعيد [عرضها، ارتفاعها] في outDims وصفيفة الخلفية. */
    private static int[] illumination(int[] Y, int w, int h, int[] outDims) {
        // Step s keeps the long side near 420 cells; 3000x2000 gives s 7, a 428x285 grid and blur
        // radius 285/8 = 35, wide enough to erase text and leave only lighting.
        int s = Math.max(1, Math.max(w, h) / 420);
        int dw = Math.max(16, w / s), dh = Math.max(16, h / s);
        int[] d = downsample(Y, w, h, dw, dh);
        int r = Math.max(3, Math.min(dw, dh) / 8);
        outDims[0] = dw;
        outDims[1] = dh;
        return boxBlur(d, dw, dh, r);
    }

    /** عيّنة ثنائية الخطّ من شبكة مصغّرة عند إحداثيات الصورة الأصلية (صرامة عند الحواف). */
    private static int sampleSmall(int[] d, int dw, int dh, int x, int y, int w, int h) {
        // Maps pixel centres onto grid centres; w 1000, dw 100 and x 0 give fx -0.45, which is
        // clamped to cell 0 with weight 0.
        float fx = (x + 0.5f) * dw / (float) w - 0.5f;
        float fy = (y + 0.5f) * dh / (float) h - 0.5f;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float ax = fx - x0, ay = fy - y0;
        if (x0 < 0) {
            x0 = 0;
            ax = 0;
        }
        if (y0 < 0) {
            y0 = 0;
            ay = 0;
        }
        if (x0 > dw - 1) {
            x0 = dw - 1;
            ax = 0;
        }
        if (y0 > dh - 1) {
            y0 = dh - 1;
            ay = 0;
        }
        int x1 = Math.min(dw - 1, x0 + 1), y1 = Math.min(dh - 1, y0 + 1);
        float v00 = d[y0 * dw + x0], v10 = d[y0 * dw + x1];
        float v01 = d[y1 * dw + x0], v11 = d[y1 * dw + x1];
        float a = v00 * (1 - ax) + v10 * ax, b = v01 * (1 - ax) + v11 * ax;
        return (int) (a * (1 - ay) + b * ay);
    }

    /** مدرّج لوني قطعي: يضبط أسفل 2% إلى 0 وأعلى 2% إلى 255. */
    private static int[] stretchLut(int[] Y) {
        int[] hist = new int[256];
        for (int v : Y) hist[v]++;
        // want is 2% of the pixels, at least 1; lo is the first level where the low tail reaches
        // it and hi the same from the top.
        int lo = 0, hi = 255, want = Math.max(1, (int) (Y.length * 0.02)), acc = 0;
        for (int t = 0; t < 256; t++) {
            acc += hist[t];
            if (acc >= want) {
                lo = t;
                break;
            }
        }
        acc = 0;
        for (int t = 255; t >= 0; t--) {
            acc += hist[t];
            if (acc >= want) {
                hi = t;
                break;
            }
        }
        // A flat image gives hi <= lo; resetting to 0..255 yields the identity table and avoids
        // dividing by zero.
        if (hi <= lo) {
            lo = 0;
            hi = 255;
        }
        int[] lut = new int[256];
        for (int t = 0; t < 256; t++)
            lut[t] = clampI((t - lo) * 255 / (hi - lo)); // قطع قطعي عند حدَّي 0 و255
        return lut;
    }

    /** ضبابية صندوقية (متوسط متحرّك) — تمرير أفقي ثم عمودي، O(n). */
    private static int[] boxBlur(int[] s, int w, int h, int r) {
        // Separable mean over a (2r+1)-wide window; near edges the window is clipped and cnt
        // counts only real pixels, so borders are averaged over fewer samples.
        int[] tmp = new int[w * h], out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int base = y * w;
            int sum = 0, cnt = 0;
            for (int x = 0; x <= Math.min(w - 1, r); x++) {
                sum += s[base + x];
                cnt++;
            }
            // After writing x, adding x+r+1 and dropping x-r slides the window to x+1 at constant
            // cost per pixel.
            for (int x = 0; x < w; x++) {
                tmp[base + x] = sum / cnt;
                int add = x + r + 1, rem = x - r;
                if (add < w) {
                    sum += s[base + add];
                    cnt++;
                }
                if (rem >= 0) {
                    sum -= s[base + rem];
                    cnt--;
                }
            }
        }
        // Copies each column into a contiguous buffer for the vertical pass over the horizontal
        // result.
        int[] col = new int[h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) col[y] = tmp[y * w + x];
            int sum = 0, cnt = 0;
            for (int y = 0; y <= Math.min(h - 1, r); y++) {
                sum += col[y];
                cnt++;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = sum / cnt;
                int add = y + r + 1, rem = y - r;
                if (add < h) {
                    sum += col[add];
                    cnt++;
                }
                if (rem >= 0) {
                    sum -= col[rem];
                    cnt--;
                }
            }
        }
        return out;
    }

    // ---- مساعدات I/O ----

    /** أبعاد صورة بلا تحميل البِكسلات. */
    public static int[] sizeOf(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, so no pixel memory is allocated.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /** يحمّل الصورة مُصغّرة بحيث لا يتجاوز أكبر بعد targetEdge. */
    public static Bitmap loadScaled(File f, int targetEdge) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        int edge = Math.max(opt.outWidth, opt.outHeight);
        int sample = 1;
        while (edge / (sample * 2) >= targetEdge) sample *= 2;

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        // A failed decode returns null instead of a bitmap.
        if (b == null) return null;
        int e2 = Math.max(b.getWidth(), b.getHeight());
        // Power-of-two sampling can leave the image up to twice too large; this exact rescale
        // trims it to targetEdge.
        if (e2 > targetEdge) {
            float s = (float) targetEdge / e2;
            Bitmap r = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s),
                    Math.round(b.getHeight() * s), true);
            if (r != b) b.recycle();
            b = r;
        }
        return b;
    }

    /**
     * The stream is closed in every case; any exception, or a write that compress reports failed
     * (a full disk, say), gives false.
     */
    public static boolean saveJpeg(Bitmap bmp, File dst, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            // The compress result is returned as is; flush runs even when it reports failure.
            boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            return ok;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Bitmap rotate90(Bitmap src) {
        Matrix m = new Matrix();
        m.postRotate(90);
        // Positive degrees turn clockwise in Android's y-down coordinates; the new bitmap has
        // width and height swapped and src is left intact.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Keeps every computed channel or luma value inside 0..255 before it is packed into a pixel or
     * used as a table index.
     */
    private static int clampI(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** يضغط ما فوق 236 بمعامل 0.45 لتلطيف الإضاءات الساطعة. */
    private static int softTop(int c) {
        if (c <= 236) return c;
        // The top end maps 255 to 236 + 19*0.45 = 244, so paper never glares at full white.
        int v = 236 + (int) ((c - 236) * 0.45f);
        return v > 255 ? 255 : v;
    }
}
