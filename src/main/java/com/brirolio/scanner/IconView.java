/*
 * Draws one of a fixed set of line icons, chosen once in the constructor, on a 24-unit square grid
 * that onDraw scales to the view's shorter side and centers. The stroke and fill paints always
 * share one color, which setColor changes before asking for a repaint. The paint method switches
 * on kind and draws through line or the stroke paint directly. Every case that changes the stroke
 * width sets it back to 1.9 before the next shape, so widths never leak between shapes.
 */
package com.brirolio.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class IconView extends View {
    /**
     * Codes accepted as kind; any value outside 1 to 23 reaches the default case and draws a plain
     * circle.
     */
    public static final int DOC=1,PLUS=2,CAMERA=3,IMAGE=4,PDF=5,SHARE=6,SAVE=7,ROTATE=8,TEXT=9,TRASH=10,AUTO=11,GRAY=12,BW=13,ENHANCE=14,ORIGINAL=15,GRID=16,REFRESH=17,BACK=18,CHECK=19,UP=20,DOWN=21,MORE=22,CROP=23;
    private final int kind; private final Paint stroke=new Paint(Paint.ANTI_ALIAS_FLAG), fill=new Paint(Paint.ANTI_ALIAS_FLAG); private int color=Ui.ICON;
    /**
     * Round caps and joins keep line ends and corners rounded at every scale; the stroke width is
     * set later, at draw time, because it is in grid units.
     */
    public IconView(Context c,int kind){super(c);this.kind=kind;stroke.setStyle(Paint.Style.STROKE);stroke.setStrokeCap(Paint.Cap.ROUND);stroke.setStrokeJoin(Paint.Join.ROUND);fill.setStyle(Paint.Style.FILL);stroke.setColor(color);fill.setColor(color);}
    /**
     * Both paints change together so filled and stroked parts of an icon stay the same color;
     * invalidate makes the new color appear.
     */
    public void setColor(int c){color=c;stroke.setColor(c);fill.setColor(c);invalidate();}
    // Icons are drawn on a 24x24 grid, scaled and centered into the view.
    @Override protected void onDraw(Canvas canvas){
        // For a 120 by 48 view, s is 48 and scale is 2, so the grid spans 48 pixels and is shifted
        // 36 pixels right and 0 down; the 1.9 width then draws 3.8 pixels wide. Restore undoes the
        // translate and scale for the caller's canvas.
        int s=Math.min(getWidth(),getHeight());float scale=s/24f;canvas.save();canvas.translate((getWidth()-24f*scale)/2f,(getHeight()-24f*scale)/2f);canvas.scale(scale,scale);stroke.setStrokeWidth(1.9f);paint(canvas);canvas.restore();
    }
    /**
     * Width w is in grid units and is reset to 1.9 afterwards, so later stroked shapes keep the
     * default.
     */
    private void line(Canvas c,float x1,float y1,float x2,float y2,float w){stroke.setStrokeWidth(w);c.drawLine(x1,y1,x2,y2,stroke);stroke.setStrokeWidth(1.9f);}
    private void paint(Canvas c){
        Path p=new Path();RectF r=new RectF();
        switch(kind){
            case DOC:r.set(5,3,19,21);c.drawRoundRect(r,2,2,stroke);line(c,8,8,16,8,1.7f);line(c,8,12,16,12,1.7f);line(c,8,16,13,16,1.7f);break;
            case PLUS:line(c,12,5,12,19,2.4f);line(c,5,12,19,12,2.4f);break;
            case CAMERA:r.set(3,7,21,20);c.drawRoundRect(r,2.5f,2.5f,stroke);p.addRoundRect(new RectF(9,4.5f,15,7.5f),1.2f,1.2f,Path.Direction.CW);c.drawPath(p,stroke);c.drawCircle(12,13.5f,3.6f,stroke);break;
            case IMAGE:r.set(3,4.5f,21,19.5f);c.drawRoundRect(r,2,2,stroke);c.drawCircle(8.5f,9.5f,1.5f,fill);p.moveTo(4.5f,17.5f);p.lineTo(9.5f,12.5f);p.lineTo(13,16);p.lineTo(16,13);p.lineTo(19.5f,16.5f);c.drawPath(p,stroke);break;
            case PDF:p.reset();p.moveTo(6,3);p.lineTo(15,3);p.lineTo(19,7);p.lineTo(19,21);p.lineTo(6,21);p.close();c.drawPath(p,stroke);line(c,15,3,15,7,1.7f);line(c,15,7,19,7,1.7f);line(c,12.5f,11,12.5f,17,2);line(c,10,14.5f,12.5f,17,2);line(c,15,14.5f,12.5f,17,2);break;
            case SHARE:c.drawCircle(17.5f,6,2.4f,stroke);c.drawCircle(6.5f,12,2.4f,stroke);c.drawCircle(17.5f,18,2.4f,stroke);line(c,8.7f,10.8f,15.3f,7.2f,1.7f);line(c,8.7f,13.2f,15.3f,16.8f,1.7f);break;
            case SAVE:p.reset();p.moveTo(4,15);p.lineTo(4,20);p.lineTo(20,20);p.lineTo(20,15);c.drawPath(p,stroke);line(c,12,4,12,15,2);line(c,8.5f,11.5f,12,15,2);line(c,15.5f,11.5f,12,15,2);break;
            // Android arc angles start at three o'clock and run clockwise, so a 290 degree sweep
            // from 30 leaves a gap near the upper right, where the filled triangle sits as the
            // arrowhead.
            case ROTATE:r.set(5,5,19,19);c.drawArc(r,30,290,false,stroke);p.reset();p.moveTo(16.5f,3.2f);p.lineTo(19.2f,7.6f);p.lineTo(14.2f,8.2f);p.close();c.drawPath(p,fill);break;
            case TEXT:line(c,5,6,19,6,2.2f);line(c,12,6,12,19,2.2f);line(c,9,19,15,19,1.9f);break;
            case TRASH:line(c,4,7,20,7,1.9f);line(c,9.5f,7,9.5f,4.5f,1.7f);line(c,14.5f,7,14.5f,4.5f,1.7f);line(c,9.5f,4.5f,14.5f,4.5f,1.7f);p.reset();p.moveTo(6.5f,7);p.lineTo(7.5f,20.5f);p.lineTo(16.5f,20.5f);p.lineTo(17.5f,7);c.drawPath(p,stroke);line(c,10.5f,10.5f,10.5f,17.5f,1.6f);line(c,13.5f,10.5f,13.5f,17.5f,1.6f);break;
            case AUTO:p.reset();p.moveTo(12,2.5f);p.lineTo(13.8f,10.2f);p.lineTo(21.5f,12);p.lineTo(13.8f,13.8f);p.lineTo(12,21.5f);p.lineTo(10.2f,13.8f);p.lineTo(2.5f,12);p.lineTo(10.2f,10.2f);p.close();c.drawPath(p,fill);break;
            case GRAY:c.drawCircle(12,12,7.5f,stroke);r.set(4.5f,4.5f,19.5f,19.5f);c.drawArc(r,-90,180,true,fill);break;
            // With useCenter true the half arc from 90 through 180 degrees becomes a filled wedge
            // covering the left half of the circle.
            case BW:c.drawCircle(12,12,7.5f,stroke);r.set(4.5f,4.5f,19.5f,19.5f);c.drawArc(r,90,180,true,fill);break;
            case ENHANCE:c.drawCircle(11,11,6.5f,stroke);line(c,11,8,11,14,1.8f);line(c,8,11,14,11,1.8f);line(c,16.5f,16.5f,20,20,2.2f);break;
            case ORIGINAL:r.set(3,5,21,19);c.drawRoundRect(r,2,2,stroke);line(c,3,9,6.5f,9,1.6f);line(c,3,15,6.5f,15,1.6f);line(c,17.5f,9,21,9,1.6f);line(c,17.5f,15,21,15,1.6f);break;
            case GRID:r.set(4,4,10.5f,10.5f);c.drawRoundRect(r,1,1,stroke);r.set(13.5f,4,20,10.5f);c.drawRoundRect(r,1,1,stroke);r.set(4,13.5f,10.5f,20);c.drawRoundRect(r,1,1,stroke);r.set(13.5f,13.5f,20,20);c.drawRoundRect(r,1,1,stroke);break;
            case REFRESH:r.set(5,5,19,19);c.drawArc(r,60,280,false,stroke);p.reset();p.moveTo(19.5f,4);p.lineTo(19.5f,9.5f);p.lineTo(14,9.5f);p.close();c.drawPath(p,fill);break;
            // The chevron points right when Ui.ar is true and left otherwise; the wider stroke is
            // set back to 1.9 after drawing.
            case BACK:p.reset();if(Ui.ar){p.moveTo(9,5);p.lineTo(16,12);p.lineTo(9,19);}else{p.moveTo(15,5);p.lineTo(8,12);p.lineTo(15,19);}stroke.setStrokeWidth(2.3f);c.drawPath(p,stroke);stroke.setStrokeWidth(1.9f);break;
            case CHECK:p.reset();p.moveTo(4.5f,12.5f);p.lineTo(9.5f,18);p.lineTo(19.5f,6);stroke.setStrokeWidth(2.4f);c.drawPath(p,stroke);stroke.setStrokeWidth(1.9f);break;
            case UP:p.reset();p.moveTo(5,15);p.lineTo(12,8);p.lineTo(19,15);stroke.setStrokeWidth(2.2f);c.drawPath(p,stroke);stroke.setStrokeWidth(1.9f);break;
            case DOWN:p.reset();p.moveTo(5,9);p.lineTo(12,16);p.lineTo(19,9);stroke.setStrokeWidth(2.2f);c.drawPath(p,stroke);stroke.setStrokeWidth(1.9f);break;
            case MORE:c.drawCircle(5.5f,12,1.5f,fill);c.drawCircle(12,12,1.5f,fill);c.drawCircle(18.5f,12,1.5f,fill);break;
            // Two offset L shapes whose arms cross, with the gap between their corners marking the
            // crop frame.
            case CROP:line(c,6,2.5f,6,16,1.9f);line(c,2.5f,6,16,6,1.9f);line(c,18,8,18,21.5f,1.9f);line(c,8,18,21.5f,18,1.9f);break;
            // Fallback for an unknown kind, so an invalid code still draws something instead of
            // leaving the view blank.
            default:c.drawCircle(12,12,7,stroke);break;
        }
    }
}
