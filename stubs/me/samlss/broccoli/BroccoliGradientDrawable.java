// Stand-in for the Broccoli placeholder library (me.samlss.broccoli): a rounded placeholder whose
// fill shimmers between two colours. A repeating ValueAnimator moves a mirrored linear gradient
// across the bounds; it runs only while the drawable is visible (attached to a shown view).
package me.samlss.broccoli;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The shader exists only after onBoundsChange, and the animator only between setVisible(true) and
 * stop(). Each tick sets progress in 0..1, which updateShader turns into a shift of 2 × width ×
 * progress, so a 100-pixel-wide drawable moves its pattern 0 to 200 pixels per cycle. Broccoli
 * calls stop() when it takes the drawable off a view.
 */
public class BroccoliGradientDrawable extends Drawable {

    private final int startColor;
    private final int endColor;
    private final float radius;
    private final int duration;
    private final TimeInterpolator interpolator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private ValueAnimator animator;
    private float progress;

    public BroccoliGradientDrawable(int startColor, int endColor, float radius, int duration,
                                    TimeInterpolator interpolator) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.radius = radius;
        this.duration = duration > 0 ? duration : 1000;
        this.interpolator = interpolator;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        int width = Math.max(bounds.width(), 1);
        // MIRROR makes the pattern repeat every 2 * width, so shifting by 0..2 * width loops
        // without a seam.
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.left + width, 0,
                startColor, endColor, Shader.TileMode.MIRROR));
        updateShader();
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint.getShader() == null) {
            paint.setColor(startColor);
        }
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            start();
        } else {
            stop();
        }
        return changed;
    }

    void start() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                updateShader();
                invalidateSelf();
            }
        });
        animator.start();
    }

    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void updateShader() {
        Shader shader = paint.getShader();
        if (shader == null) {
            return;
        }
        matrix.setTranslate(2f * Math.max(rect.width(), 1f) * progress, 0f);
        shader.setLocalMatrix(matrix);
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
