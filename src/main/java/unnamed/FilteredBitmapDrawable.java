/*
 * A Drawable that draws one bitmap at its top-left corner with dithering and bitmap filtering on.
 * It reports the bitmap's width and height as both its intrinsic and its minimum size. Alpha and
 * color filter go to the single Paint, so they apply to every later draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class FilteredBitmapDrawable extends Drawable {
    protected Bitmap bitmap;
    protected Paint paint;

    /**
     * The bitmap must be non-null, because draw and all four size getters read it.
     */
    public FilteredBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are not used; the bitmap is drawn unscaled at (0,0), whatever setBounds was
        // given.
        canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.paint);
    }

    @Override
    public int getOpacity() {
        // Translucent, so the alpha and color filter set below are blended with
        // what lies underneath.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return this.bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return this.bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return this.bitmap.getHeight();
    }
}
