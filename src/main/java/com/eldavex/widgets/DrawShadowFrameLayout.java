/*
 * Draws a gradient band across the full width on top of the children, at a settable top offset,
 * and fades it in or out. The setters only store state and invalidate, and draw() reads the
 * offset, height and alpha after the children have drawn, so the band covers them. Animated
 * changes run through a single ValueAnimator whose updates write mShadowAlpha.
 */
package com.eldavex.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The content frame of the list screens: draws the toolbar's drop shadow over its children at the
 * given top offset, and hides it while the toolbar is auto-hidden.
 */
public class DrawShadowFrameLayout extends FrameLayout {

    private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});
    private final int mShadowHeight;
    private int mShadowTopOffset;
    private float mShadowAlpha = 1f;
    private ValueAnimator mAnimator;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels in real pixels, truncated by the cast: at density 2.0
        // the band is 8 px tall.
        mShadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
        // FrameLayout skips its own draw pass by default, and this override would then never run.
        setWillNotDraw(false);
    }

    public void setShadowTopOffset(int shadowTopOffset) {
        mShadowTopOffset = shadowTopOffset;
        invalidate();
    }

    public void setShadowVisible(boolean shadowVisible, boolean animate) {
        float target = shadowVisible ? 1f : 0f;
        // Stop any fade in progress so it can't keep writing mShadowAlpha after the new value
        // takes over.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            mShadowAlpha = target;
            invalidate();
            return;
        }
        // The fade starts from the current alpha, so a reversal mid-fade continues smoothly, for
        // example from 0.4 back up to 1.
        mAnimator = ValueAnimator.ofFloat(mShadowAlpha, target);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShadowAlpha = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the shadow paints over them.
        super.draw(canvas);
        if (mShadowAlpha > 0f) {
            mShadow.setBounds(0, mShadowTopOffset, getWidth(), mShadowTopOffset + mShadowHeight);
            // Maps 0..1 onto 0..255: an alpha of 0.5 gives 127.
            mShadow.setAlpha((int) (255 * mShadowAlpha));
            mShadow.draw(canvas);
        }
    }
}
