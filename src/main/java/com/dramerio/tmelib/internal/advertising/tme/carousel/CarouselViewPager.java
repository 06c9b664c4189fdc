/*
 * A ViewPager that advances one page every mInterval milliseconds once startAutoScroll is called,
 * and stops when detached from its window. setAutoScrollDurationFactor uses reflection to swap
 * ViewPager's private scroller for one that scales each scroll's duration.
 */
package com.dramerio.tmelib.internal.advertising.tme.carousel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves on to the next page by itself every interval, with its page scroll
 * stretched by a duration factor, until it leaves the window.
 */
public class CarouselViewPager extends ViewPager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval = 1500;
    private double mDurationFactor = 1;

    /**
     * Reposts itself after each tick whether or not it moved, so the loop runs until removed; with
     * 0 or 1 pages it only waits.
     */
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    /**
     * Page scrolls take factor times their usual time.
     */
    public void setAutoScrollDurationFactor(double factor) {
        mDurationFactor = factor;
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            scroller.setAccessible(true);
            interpolator.setAccessible(true);
            // The factor is read at each scroll, so factor 2 turns a 250 ms page scroll into 500
            // ms; the cast to int drops fractional milliseconds.
            scroller.set(this, new Scroller(getContext(), (Interpolator) interpolator.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, (int) (duration * mDurationFactor));
                }
            });
        } catch (ReflectiveOperationException e) {
            // Missing private fields surface as IllegalStateException instead of leaving scrolls
            // unscaled.
            throw new IllegalStateException(e);
        }
    }

    public void startAutoScroll() {
        // Removing first keeps repeated starts from stacking several tick loops.
        mHandler.removeCallbacks(mNext);
        mHandler.postDelayed(mNext, mInterval);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler holds no pending tick after detach; startAutoScroll must
        // be called again to resume.
        mHandler.removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }
}
