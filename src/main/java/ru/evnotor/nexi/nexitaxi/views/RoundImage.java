/*
 * Draws a bitmap clipped to a circle: it scales the bitmap evenly to fit the bounds, anchored at
 * their top-left corner, and fills a circle using a shader over the bitmap. The intrinsic size is
 * the bitmap's own, and alpha and colour filter act on the shared paint.
 */
package ru.evnotor.nexi.nexitaxi.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to the circle inscribed in its bounds.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // The smaller ratio keeps the aspect, so a 200×100 bitmap in 100×100 bounds gets 0.5 and
        // fills 100×50.
        float scale = Math.min(getBounds().width() / (float) bitmap.getWidth(), getBounds().height() / (float) bitmap.getHeight());
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(scale, scale);
        // In the example, the circle at (100, 50) with radius 50, given in bitmap coordinates,
        // becomes (50, 25) with radius 25 after scaling.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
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
        // It is translucent because pixels outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
