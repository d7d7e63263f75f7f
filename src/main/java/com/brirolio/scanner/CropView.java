/*
 * Shows a bitmap scaled to fit and centred, lets the user drag four stored corner points, and dims
 * everything outside them. fit() derives the scale and offsets that vx/vy use to place corners on
 * screen, and onTouchEvent divides finger motion by that same scale to move them. The touch
 * handler and onDraw share active: a hit on ACTION_DOWN sets it, ACTION_MOVE edits the quad array
 * in place, ACTION_UP or CANCEL clears it, and the loupe is drawn only while it is set.
 */
package com.brirolio.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interactive document-corner editor. Draws the source image fit-to-view, four
 * draggable corner handles joined by an edge, darkens everything outside the
 * quad, and shows a magnifier loupe while a handle is dragged.
 *
 * <p>Coordinates: the quad is always stored in SOURCE-image pixels.
 * Screen<->image mapping is a single fit transform.
 */
public class CropView extends View {
    Bitmap bmp;
    float[] quad;           // 8 floats: 4 corners (x, y) in source px
    int active = -1;        // which corner is being dragged

    final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

    float scale = 1f, offX, offY;   // image->screen transform
    /**
     * Previous touch position in view pixels; each move applies only the change since the last
     * event, so the corner keeps its offset from the finger.
     */
    float lastX, lastY;

    public CropView(Context c) {
        super(c);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(Ui.dp(c, 2.5f));
        frame.setColor(0xFF2DD4BF);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Ui.dp(c, 1));
        edge.setColor(0x66FFFFFF);
        shade.setColor(0x99000000);
        handle.setColor(0xFFFFFFFF);
        handle.setStyle(Paint.Style.FILL);
    }

    /**
     * fit() does nothing while the view has no size, so a bitmap set before layout gets its
     * transform from onSizeChanged instead.
     */
    public void setBitmap(Bitmap b) { bmp = b; fit(); invalidate(); }

    /**
     * Keeps the caller's array itself, not a copy; drags write into it, so getQuad and the caller
     * see the edited corners. It needs at least 8 floats.
     */
    public void setQuad(float[] q) { quad = q; invalidate(); }

    public float[] getQuad() { return quad; }

    void fit() {
        if (bmp == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller axis ratio makes the whole image fit, and the leftover space is split
        // evenly. Example: a 1080x1920 view and a 2000x3000 bitmap give scale min(0.54,
        // 0.64)=0.54, offX 0 and offY (1920-1620)/2=150.
        scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        offX = (getWidth() - bmp.getWidth() * scale) / 2f;
        offY = (getHeight() - bmp.getHeight() * scale) / 2f;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    /**
     * Corner i is stored at quad[2i] and quad[2i+1].
     */
    float vx(int i) { return offX + quad[i * 2] * scale; }
    float vy(int i) { return offY + quad[i * 2 + 1] * scale; }

    @Override protected void onDraw(Canvas cv) {
        cv.drawColor(0xFF101614);
        if (bmp == null) return;

        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(offX, offY);
        cv.drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));

        if (quad == null) return;

        // darken outside quad
        Path out = new Path();
        out.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Path in = new Path();
        in.moveTo(vx(0), vy(0));
        for (int i = 1; i < 4; i++) in.lineTo(vx(i), vy(i));
        in.close();
        // The full-view clip minus the quad leaves only the outside area, so the shade rect
        // darkens just that; restore drops both clips before the outline is drawn.
        cv.save();
        cv.clipPath(out);
        cv.clipPath(in, Region.Op.DIFFERENCE);
        cv.drawRect(0, 0, getWidth(), getHeight(), shade);
        cv.restore();

        Path q = new Path();
        q.moveTo(vx(0), vy(0));
        for (int i = 1; i < 4; i++) q.lineTo(vx(i), vy(i));
        q.close();
        cv.drawPath(q, frame);
        // The thin edge stroke lies on top of the thicker frame stroke along the same path.
        cv.drawPath(q, edge);

        float r = Ui.dp(getContext(), 11);
        for (int i = 0; i < 4; i++) {
            cv.drawCircle(vx(i), vy(i), r, handle);
            cv.drawCircle(vx(i), vy(i), r * 0.55f, frame);
        }

        if (active >= 0) drawMagnifier(cv);
    }

    /** Loupe: zoomed view of the area under the active handle. */
    void drawMagnifier(Canvas cv) {
        float ax = vx(active), ay = vy(active);
        int half = Ui.dp(getContext(), 120) / 2;
        int pad = Ui.dp(getContext(), 14);
        // park on the side away from the finger
        float cx = getWidth() - half - pad;
        float cy = half + pad;
        // The loupe sits in the top corner opposite the handle's half of the view: top-right by
        // default, top-left when the handle is in the right half.
        if (ax > getWidth() / 2f) cx = half + pad;

        cv.save();
        Path circle = new Path();
        circle.addCircle(cx, cy, half, Path.Direction.CW);
        cv.clipPath(circle);
        // The black fill shows wherever the magnified bitmap does not reach inside the circle.
        cv.drawColor(0xFF000000);
        // magnify: draw the bitmap so that the active corner maps to (cx,cy)
        Matrix m = new Matrix();
        float mag = 2.6f;
        m.postScale(scale * mag, scale * mag);
        // Scaling by scale*mag and shifting by cx minus the corner's scaled position lands the
        // corner on the loupe centre: x*scale*2.6 + cx - x*scale*2.6 = cx.
        m.postTranslate(cx - quad[active * 2] * scale * mag, cy - quad[active * 2 + 1] * scale * mag);
        cv.drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        cv.restore();

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(getContext(), 3));
        ring.setColor(0xFFFFFFFF);
        cv.drawCircle(cx, cy, half, ring);

        Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
        cross.setColor(0xFF2DD4BF);
        cross.setStrokeWidth(Ui.dp(getContext(), 1.5f));
        // Crosshair arms reach half the loupe radius each side of the centre, marking the corner's
        // position.
        cv.drawLine(cx - half * 0.5f, cy, cx + half * 0.5f, cy, cross);
        cv.drawLine(cx, cy - half * 0.5f, cx, cy + half * 0.5f, cross);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (quad == null) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // pick the nearest corner within a generous touch radius
                float best = Float.MAX_VALUE; int idx = -1;
                float touch = Ui.dp(getContext(), 34);
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(vx(i) - x, vy(i) - y);
                    if (d < best) { best = d; idx = i; }
                }
                // Only the closest corner is taken, and only within the touch radius; returning
                // false otherwise means this view does not receive the rest of the gesture.
                if (best <= touch) { active = idx; lastX = x; lastY = y; invalidate(); return true; }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (active < 0) return false;
                // apply finger delta to the grabbed corner (keeps grab offset)
                float dxs = x - lastX, dys = y - lastY;
                lastX = x; lastY = y;
                // Dividing by scale turns screen deltas into source deltas: a 27 px finger move at
                // scale 0.54 moves the corner 50 source pixels.
                float dx = dxs / scale, dy = dys / scale;
                float nx = quad[active * 2] + dx;
                float ny = quad[active * 2 + 1] + dy;
                // clamp to image bounds
                nx = Math.max(0, Math.min(bmp.getWidth() - 1, nx));
                ny = Math.max(0, Math.min(bmp.getHeight() - 1, ny));
                quad[active * 2] = nx;
                quad[active * 2 + 1] = ny;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing active ends the drag and hides the loupe on the next draw.
                active = -1; invalidate(); return true;
        }
        return false;
    }
}
