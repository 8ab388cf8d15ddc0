/*
 * Placeholder icons: one plain solid shape per code in the given colour, and a short word under
 * the shape on the buttons that carry no text of their own (compose, folder, settings, attach,
 * send). Codes: 1 compose, 2 folder, 4 settings, 6 attach, 7 send, 8 person, 9 group, 16 remove a
 * chip.
 */
package me.quavorix.voipmessages;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A glyph drawable of a fixed square size. */
final class Glyph extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int kind, size;
    private final String word;

    Glyph(int kind, int color, int sizePx) {
        this.kind = kind;
        size = sizePx;
        word = kind == 1 ? "New" : kind == 2 ? "Folder" : kind == 4 ? "Set"
                : kind == 6 ? "Attach" : kind == 7 ? "Send" : null;
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ui.glyph passes this to setCompoundDrawablesRelative, which needs bounds already set.
        setBounds(0, 0, sizePx, sizePx);
    }

    /** Draws code kind's shape centred on cx, cy, reaching radius / 2 from the centre. */
    static void draw(Canvas canvas, int kind, float cx, float cy, float radius, Paint paint) {
        float r = radius / 2;
        Path path = new Path();
        switch (kind) {
            case 1: // compose: a square
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                return;
            case 2: // folder: a wide rectangle
                canvas.drawRect(cx - r, cy - r * 0.7f, cx + r, cy + r * 0.7f, paint);
                return;
            case 6: // attach: a diamond
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r, cy);
                path.lineTo(cx, cy + r);
                path.lineTo(cx - r, cy);
                break;
            case 7: // send: a triangle pointing right
                path.moveTo(cx - r, cy - r);
                path.lineTo(cx + r, cy);
                path.lineTo(cx - r, cy + r);
                break;
            case 9: // group: a wide oval
                canvas.drawOval(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f, paint);
                return;
            case 16: // remove a chip: a bar
                canvas.drawRect(cx - r, cy - r * 0.25f, cx + r, cy + r * 0.25f, paint);
                return;
            default: // 4 settings, 8 person: a circle
                canvas.drawCircle(cx, cy, r, paint);
                return;
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        if (word == null) {
            draw(canvas, kind, b.exactCenterX(), b.exactCenterY(), radius * 1.6f, paint);
            return;
        }
        // The shape takes the upper part and the word sits below it.
        draw(canvas, kind, b.exactCenterX(), b.exactCenterY() - radius * 0.3f, radius, paint);
        paint.setTextSize(radius * 0.45f);
        canvas.drawText(word, b.exactCenterX(), b.exactCenterY() + radius * 0.85f, paint);
    }

    @Override public int getIntrinsicWidth() { return size; }

    @Override public int getIntrinsicHeight() { return size; }

    @Override public void setAlpha(int alpha) { }

    @Override public void setColorFilter(ColorFilter filter) { }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
