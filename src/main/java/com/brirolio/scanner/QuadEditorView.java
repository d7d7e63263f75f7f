/*
 * An Android view that draws a bitmap scaled to fit a padded area, overlays a four-corner quad
 * held in bitmap pixel coordinates, and lets the user drag those corners. Each draw recomputes the
 * fit and maps corners to the screen, and touch handling inverts that mapping using the scale and
 * rectangle left by the last draw. A press picks the nearest corner within a reach radius. Moves
 * write clamped bitmap coordinates into the quad array, and release or cancel ends the drag. While
 * a corner is held, a circular magnifier shows the image around it.
 */
package com.brirolio.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Manual corner-adjust editor.
 *
 * Touch a corner handle and drag — a magnifying loupe pops up near the finger
 * showing the zoomed area so the point lands exactly on the document edge.
 * Coordinates are tracked in source-image (bitmap) pixel space.
 */
public class QuadEditorView extends View {

    private Bitmap bmp;
    private PointF[] quad;               // corner points in source-image px

    /**
     * Screen rectangle the bitmap occupies, set by fit(); touch mapping reads whatever the latest
     * draw left here.
     */
    private final RectF disp = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Screen pixels per bitmap pixel; toView multiplies by it and ACTION_MOVE divides by it.
     */
    private float scale = 1f;
    /**
     * Besides marking the dragged corner, a value of 0..3 enlarges that handle and turns on the
     * loupe.
     */
    private int active = -1;             // dragged corner index
    private float handleR, loupeR, pad;

    private final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint loupeRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint loupeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QuadEditorView(Context c) { super(c); init(); }
    public QuadEditorView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        dimPaint.setColor(0x8C000000);
        dimPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(0xFF2DD4BF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2.5f));

        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setColor(0xFF0E7490);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2));

        loupeRing.setColor(0xFFFFFFFF);
        loupeRing.setStyle(Paint.Style.STROKE);
        loupeRing.setStrokeWidth(dp(2.5f));

        loupeBg.setColor(0xFFFFFFFF);
        loupeBg.setStyle(Paint.Style.FILL);

        crossPaint.setColor(0xCC0E7490);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(dp(1));

        handleR = dp(13);
        loupeR = dp(58);
        pad = dp(14);
    }

    /**
     * Converts density-independent units to pixels, e.g. at density 3, dp(13) gives 39 px.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /**
     * The quad is dropped because its coordinates belonged to the previous image's pixel space.
     */
    public void setBitmap(Bitmap b) { bmp = b; quad = null; invalidate(); }
    /**
     * Keeps the caller's array itself, so dragging rewrites its elements, and getQuad returns that
     * same array.
     */
    public void setQuad(PointF[] q) { quad = q; invalidate(); }
    public PointF[] getQuad() { return quad; }
    public Bitmap getBitmap() { return bmp; }

    /**
     * Example: a 1000x1500 view with pad 14 leaves 972x1472; a 2000x3000 bitmap gets scale
     * min(0.486, 0.4907)=0.486, size 972x1458, and is placed at left 14, top 14+7=21.
     */
    private void fit() {
        if (bmp == null) return;
        // The floor of 1 keeps the scale positive when the view is smaller than the padding, such
        // as before layout.
        float dw = Math.max(1, getWidth() - pad * 2), dh = Math.max(1, getHeight() - pad * 2);
        scale = Math.min(dw / bmp.getWidth(), dh / bmp.getHeight());
        float bw = bmp.getWidth() * scale, bh = bmp.getHeight() * scale;
        float L = pad + (dw - bw) / 2f, T = pad + (dh - bh) / 2f;
        disp.set(L, T, L + bw, T + bh);
    }

    private PointF toView(PointF p) { return new PointF(disp.left + p.x * scale, disp.top + p.y * scale); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bmp == null || bmp.isRecycled()) return;
        fit();
        canvas.drawBitmap(bmp, null, disp, imgPaint);
        // Only the first four points are used; shorter arrays draw the image without an overlay.
        if (quad == null || quad.length < 4) return;

        PointF[] v = new PointF[4];
        for (int i = 0; i < 4; i++) v[i] = toView(quad[i]);

        // dim outside the quad (even-odd fill)
        path.reset();
        // With even-odd fill, the area inside both the image rectangle and the quad is covered
        // twice and stays clear, so only the image outside the quad is dimmed.
        path.addRect(disp.left, disp.top, disp.right, disp.bottom, Path.Direction.CW);
        path.moveTo(v[0].x, v[0].y);
        for (int i = 1; i < 4; i++) path.lineTo(v[i].x, v[i].y);
        path.close();
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, dimPaint);

        edge.reset();
        edge.moveTo(v[0].x, v[0].y);
        for (int i = 1; i < 4; i++) edge.lineTo(v[i].x, v[i].y);
        edge.close();
        canvas.drawPath(edge, linePaint);

        for (int i = 0; i < 4; i++) {
            float r = (i == active) ? handleR * 1.25f : handleR;
            canvas.drawCircle(v[i].x, v[i].y, r, fillPaint);
            canvas.drawCircle(v[i].x, v[i].y, r, strokePaint);
        }

        if (active >= 0) drawLoupe(canvas);
    }

    private void drawLoupe(Canvas canvas) {
        if (quad == null || quad.length < 4) return;
        PointF fp = toView(quad[active]);
        float r = loupeR;
        float margin = dp(4);

        // position the loupe above the finger; flip below if it would go off-top
        float cx = fp.x, cy = fp.y - r - dp(26);
        // If the loupe would rise past the top margin, it moves below the finger instead.
        if (cy - r < margin) cy = fp.y + r + dp(26);
        // keep loupe inside the view
        cx = Math.max(r + margin, Math.min(getWidth() - r - margin, cx));
        // Clamping runs after the flip so the loupe still stays inside the view when the flip
        // would push it off the bottom.
        cy = Math.max(r + margin, Math.min(getHeight() - r - margin, cy));

        // source region centered on the corner — real image pixels, so it zooms cleanly
        float srcRadius = r / Math.max(2f, scale * 2.6f);
        // The loupe shows max(2, 2.6*scale) screen px per bitmap px; at scale 0.5 that is 2, i.e.
        // four times the main view, and at scale 2 it is 5.2, i.e. 2.6 times.
        float ax = quad[active].x, ay = quad[active].y;
        srcRect.set(Math.round(ax - srcRadius), Math.round(ay - srcRadius),
                Math.round(ax + srcRadius), Math.round(ay + srcRadius));
        dstRect.set(cx - r, cy - r, cx + r, cy + r);

        // The save/restore pair limits the circular clip to the loupe contents, and the ring is
        // drawn after restore so its stroke is not cut in half.
        canvas.save();
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawCircle(cx, cy, r, loupeBg);
        canvas.drawBitmap(bmp, srcRect, dstRect, imgPaint);
        // crosshair
        float c = r * 0.55f;
        canvas.drawLine(cx - c, cy, cx + c, cy, crossPaint);
        canvas.drawLine(cx, cy - c, cx, cy + c, crossPaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, r, loupeRing);

        // a line from the finger to the loupe
        canvas.drawLine(fp.x, fp.y, cx, cy, linePaint);
    }

    /**
     * These paths are reset and rebuilt on every draw instead of being allocated per frame.
     */
    private final Path path = new Path();
    private final Path edge = new Path();
    private final Path clip = new Path();

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets touches pass through when there is nothing to edit.
        if (quad == null || quad.length < 4 || bmp == null) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int best = -1; float bd = Float.MAX_VALUE;
                for (int i = 0; i < 4; i++) {
                    PointF fp = toView(quad[i]);
                    float dx = fp.x - x, dy = fp.y - y;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    if (d < bd) { bd = d; best = i; }
                }
                // With handleR at 13dp, 3.4*13 is 44.2dp, so the 52dp floor sets the reach.
                // Consuming ACTION_DOWN is what delivers the rest of the gesture to this view.
                if (bd < Math.max(dp(52), handleR * 3.4f)) { active = best; invalidate(); return true; }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (active < 0) return false;
                // This inverts toView. The corner jumps to the finger's position, not by the
                // finger's offset, and is clamped to 0..width-1 and 0..height-1.
                float bx = (x - disp.left) / scale, by = (y - disp.top) / scale;
                bx = Math.max(0, Math.min(bmp.getWidth() - 1, bx));
                by = Math.max(0, Math.min(bmp.getHeight() - 1, by));
                quad[active] = new PointF(bx, by);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (active >= 0) { active = -1; invalidate(); return true; }
                return false;
        }
        return false;
    }
}
