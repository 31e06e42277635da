/*
 * Draws text through a StaticLayout that is rebuilt whenever the text, typeface, size or alignment
 * changes; colour, alpha and filter only change the paint and trigger a redraw. The layout is as
 * wide as the widest line of the text, so it breaks only at newlines it contains. Drawing puts it
 * at the left edge of the bounds, centred vertically.
 */
package ru.evnotor.nexi.nexitaxi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Draws a short text, e.g. a label used as a compound drawable. Its intrinsic size is the size of
 * the laid out text; the text size is in sp.
 */
public class TextDrawable extends Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
        // Builds the first layout, so getIntrinsicWidth and getIntrinsicHeight never see a null
        // layout; context must be set first because the size conversion reads its display metrics.
        setTextSize(15);
    }

    public void setText(CharSequence text) {
        // Null becomes empty text, which lays out at zero width.
        this.text = text == null ? "" : text;
        invalidateLayout();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateLayout();
    }

    public void setTextSize(float size) {
        // Converts sp to pixels, so 15 sp at a scaled density of 2 gives 30 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        invalidateLayout();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        invalidateLayout();
    }

    private void invalidateLayout() {
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        // Line spacing 1, no extra spacing and no font padding keep the height to the lines' own
        // metrics.
        layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Bounds 60 px high around a 30 px layout start the text 15 px below the top.
        canvas.translate(getBounds().left, getBounds().top + (getBounds().height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
