/*
 * A Drawable that paints its bitmap through a BitmapShader into an oval that fills its bounds.
 * onBoundsChange keeps mRectF equal to the bounds, and draw fills that oval. The shader is not
 * scaled, so the bitmap appears at its own pixel size from the canvas origin, with its edge pixels
 * stretched beyond it by CLAMP.
 */
package ralmetor.pinturasneiraasesor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to a circle (an oval filling the bounds), for the profile photo.
 */
public class RoundImage extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    /**
     * The oval is a circle only when the bounds are square; for example, 100x60 bounds give an
     * ellipse.
     */
    private final RectF mRectF = new RectF();

    public RoundImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mRectF, mPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRectF.set(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, because the corners outside the oval are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
