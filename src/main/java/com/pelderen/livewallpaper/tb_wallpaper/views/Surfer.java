package com.pelderen.livewallpaper.tb_wallpaper.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Image that surfs across its playground, left to right, riding a wave around the playground's
 * middle line. All surfers share the playground, the number of peaks and the loop duration; each
 * one's ratio shifts it along the loop.
 */
public class Surfer extends ImageView {

    /**
     * Weak, so this static field does not keep the playground, and its context, alive. Once the
     * playground is collected, surf returns early and the surfers stop moving.
     */
    protected static WeakReference<View> sPlayground = new WeakReference<>(null);
    protected static float sNumPeaks = 1f;
    protected static float sLoopDuration = 5f;

    protected float mRatio;
    protected ValueAnimator mAnimator;

    public Surfer(Context context) {
        super(context);
    }

    public static void setPlayground(View playground) {
        sPlayground = new WeakReference<>(playground);
    }

    public static void setNumPeaks(float numPeaks) {
        sNumPeaks = numPeaks;
    }

    /**
     * Seconds one crossing takes; the surfer is back on the middle line at its end.
     */
    public static void setLoopDuration(float seconds) {
        sLoopDuration = seconds;
    }

    /**
     * Where on the loop (0..1) this surfer starts.
     */
    public void setRatio(float ratio) {
        mRatio = ratio;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The duration is read only here, so setLoopDuration affects only surfers attached
        // afterwards. For example, 5 s gives 5000 ms. sNumPeaks, by contrast, is read on every
        // frame.
        mAnimator.setDuration((long) (sLoopDuration * 1000));
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                surf((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel before detaching, so the endlessly repeating animator stops calling surf on a
        // view that has left its window.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Places the surfer at loop time t (0..1): x runs across the playground, y follows a sine of
     * numPeaks periods whose amplitude is a quarter of the free height.
     */
    protected void surf(float t) {
        View playground = sPlayground.get();
        if (playground == null) {
            return;
        }
        // Wraps the shifted time back into 0..1. For example, t 0.7 with ratio 0.5 gives 0.2.
        float pos = (t + mRatio) % 1f;
        float middle = (playground.getHeight() - getHeight()) / 2f;
        // Half of middle is a quarter of the free height, so y runs from middle/2 to 3*middle/2
        // and the surfer stays inside the playground.
        float amplitude = middle / 2f;
        setTranslationX(pos * (playground.getWidth() - getWidth()));
        // Screen y grows downwards, so subtracting the sine makes the first half-peak rise.
        setTranslationY(middle - amplitude * (float) Math.sin(2 * Math.PI * sNumPeaks * pos));
    }
}
