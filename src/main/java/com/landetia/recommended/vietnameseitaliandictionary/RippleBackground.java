package com.landetia.recommended.vietnameseitaliandictionary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Container of the minimized floating bubble. While the ripple runs, circles grow from its centre
 * to its edge and fade out, drawn behind its children. The circles stay inside the view's own
 * bounds, so it must be larger than the child it surrounds for them to show.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;
    private static final int RIPPLE_MAX_ALPHA = 160;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;
    private boolean animationRunning = false;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Starts the ripple; a call while it already runs changes nothing.
     */
    public void startRippleAnimation() {
        if (animationRunning) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animationRunning = true;
        animator.start();
    }

    public void stopRippleAnimation() {
        if (!animationRunning) {
            return;
        }
        animationRunning = false;
        animator.cancel();
        animator = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (animationRunning) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
            // The circles are evenly staggered over one cycle; each one grows and fades out.
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                float p = (progress + (float) i / RIPPLE_COUNT) % 1f;
                paint.setAlpha((int) (RIPPLE_MAX_ALPHA * (1f - p)));
                canvas.drawCircle(centerX, centerY, maxRadius * p, paint);
            }
        }
        super.dispatchDraw(canvas);
    }
}
