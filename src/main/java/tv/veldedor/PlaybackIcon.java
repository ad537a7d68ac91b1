/*
 * A Drawable that draws one transport-control glyph, chosen by its kind string, on a 48-unit grid
 * scaled to its bounds. Each draw saves the canvas, maps the grid onto the bounds, resets the
 * shared paint's color and stroke, then draws the shapes for that kind and restores the canvas.
 * The alpha and color filter set on the drawable live on the paint and carry across draws.
 */
package tv.veldedor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

// Transport glyph drawable, drawn on a 48x48 grid scaled to the bounds.
// Unknown kinds draw a double chevron, mirrored for "back".
final class PlaybackIcon extends Drawable {
    /**
     * Matched with equals and a string switch in draw, so a null kind makes draw throw.
     */
    final String kind;
    /**
     * One paint is reused across draws; color, style, stroke width and cap are reset on every
     * draw, but the alpha, and the text size and typeface set for subtitles, persist.
     */
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    PlaybackIcon(String kind){this.kind=kind;}
    @Override public void draw(Canvas c){
        // Translate then scale maps grid points 0..48 onto the bounds; non-square bounds stretch
        // the glyph, e.g. 96x48 bounds scale x by 2 and y by 1.
        c.save(); c.translate(getBounds().left,getBounds().top); c.scale(getBounds().width()/48f,getBounds().height()/48f);
        // Both record glyphs are red; every other kind is white. The alpha set on the icon stays.
        int alpha=paint.getAlpha();
        // setColor also replaces alpha with the color's own, so the saved alpha is written back
        // right after.
        paint.setColor(kind.equals("record")||kind.equals("record-stop")?Color.rgb(255,95,100):Color.WHITE); paint.setAlpha(alpha);
        // Stroke is the default style; filled glyphs switch to FILL inside their case.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f); paint.setStrokeCap(Paint.Cap.ROUND);
        switch(kind){
            case "play": paint.setStyle(Paint.Style.FILL); Path p=new Path(); p.moveTo(15,7);p.lineTo(39,24);p.lineTo(15,41);p.close(); c.drawPath(p,paint); break;
            case "pause": paint.setStyle(Paint.Style.FILL); c.drawRoundRect(12,8,19,40,2,2,paint); c.drawRoundRect(29,8,36,40,2,2,paint); break;
            // One open polyline: the apex is at (24,16) for up, giving a caret, and at (24,32) for
            // down.
            case "channel-up": case "channel-down": boolean up=kind.equals("channel-up"); Path ch=new Path(); ch.moveTo(10,up?30:18); ch.lineTo(24,up?16:32); ch.lineTo(38,up?30:18); c.drawPath(ch,paint); break;
            case "record": paint.setStyle(Paint.Style.FILL); c.drawCircle(24,24,13,paint); break;
            case "record-stop": paint.setStyle(Paint.Style.FILL); c.drawRoundRect(11,11,37,37,3,3,paint); break;
            case "stop": paint.setStyle(Paint.Style.FILL); c.drawRoundRect(10,10,38,38,3,3,paint); break;
            // The frame is stroked before the style switches to FILL for the text.
            case "subtitles": c.drawRoundRect(4,9,44,39,4,4,paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(19); paint.setTypeface(Typeface.DEFAULT_BOLD); c.drawText("CC",10,31,paint); break;
            // A filled-outline speaker body plus two arcs of 130 degrees centred on 0 degrees, so
            // both open to the right as sound waves.
            case "audio": Path sp=new Path(); sp.moveTo(6,18);sp.lineTo(15,18);sp.lineTo(25,9);sp.lineTo(25,39);sp.lineTo(15,30);sp.lineTo(6,30);sp.close(); c.drawPath(sp,paint); c.drawArc(22,13,38,35,-65,130,false,paint); c.drawArc(22,5,46,43,-65,130,false,paint); break;
            case "cinema": c.drawRoundRect(5,7,43,32,3,3,paint); c.drawLine(16,40,32,40,paint); c.drawLine(24,32,24,40,paint); c.drawLine(12,14,36,14,paint); break;
            case "aspect": c.drawRoundRect(5,10,43,38,3,3,paint); c.drawLine(12,22,12,17,paint); c.drawLine(12,17,18,17,paint); c.drawLine(36,26,36,31,paint); c.drawLine(36,31,30,31,paint); break;
            case "pip": c.drawRoundRect(5,8,43,40,3,3,paint); c.drawRect(23,23,38,35,paint); break;
            // A 305-degree arc leaves a gap near the top, with two clock hands from the centre.
            case "sync": c.drawArc(7,7,41,41,-80,305,false,paint); c.drawLine(24,14,24,25,paint); c.drawLine(24,25,31,29,paint); break;
            case "info": c.drawCircle(24,24,17,paint); c.drawPoint(24,15,paint); c.drawLine(24,21,24,33,paint); break;
            case "external": c.drawLine(25,9,39,9,paint); c.drawLine(39,9,39,23,paint); c.drawLine(39,9,21,27,paint); c.drawLine(16,12,9,12,paint); c.drawLine(9,12,9,39,paint); c.drawLine(9,39,36,39,paint); c.drawLine(36,39,36,32,paint); break;
            case "guide": c.drawRoundRect(5,7,43,41,3,3,paint); c.drawLine(5,17,43,17,paint); c.drawLine(17,17,17,41,paint); c.drawLine(17,29,43,29,paint); break;
            // The arc and the corner lines at the left form a counter-clockwise arrow around the
            // same clock hands.
            case "recent": c.drawArc(7,7,41,41,-65,300,false,paint); c.drawLine(7,9,7,21,paint); c.drawLine(7,21,19,21,paint); c.drawLine(24,14,24,25,paint); c.drawLine(24,25,31,29,paint); break;
            case "close": c.drawLine(12,12,36,36,paint); c.drawLine(36,12,12,36,paint); break;
            // The origin moves to the centre and x is mirrored only for "back"; one chevron is
            // drawn, shifted 14 units right and drawn again, giving a double chevron pointing
            // right, or left when mirrored.
            default: float s=kind.equals("back")?-1:1; c.save();c.translate(24,24);c.scale(s,1); Path a=new Path();a.moveTo(-14,-12);a.lineTo(0,0);a.lineTo(-14,12); c.drawPath(a,paint); a.offset(14,0); c.drawPath(a,paint); c.restore(); break;
        }
        // Pairs with the save at the top so the caller's canvas matrix is unchanged.
        c.restore();
    }
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}
    /**
     * Intrinsic size is 36, so with default bounds the 48-unit grid is drawn at 0.75 scale.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public int getIntrinsicWidth(){return 36;} @Override public int getIntrinsicHeight(){return 36;}
}
