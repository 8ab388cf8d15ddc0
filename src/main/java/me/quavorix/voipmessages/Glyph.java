/* SKELETON: replaced by the glyph drawable (issue 4). */
package me.quavorix.voipmessages;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class Glyph extends Drawable {
    Glyph(int res, int color, int sizePx) { }
    static void draw(Canvas canvas, int kind, float cx, float cy, float radius, Paint paint) { }
    @Override public void draw(Canvas canvas) { }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter filter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
