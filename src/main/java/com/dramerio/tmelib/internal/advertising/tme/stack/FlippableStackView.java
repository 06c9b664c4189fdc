package com.dramerio.tmelib.internal.advertising.tme.stack;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager showing its pages as a stack of cards (StackPageTransformer): an upward swipe flips
 * the front card away.
 */
public class FlippableStackView extends ViewPager {

    public FlippableStackView(Context context) {
        super(context);
    }

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation, float currentPageScale,
                          float topStackedScale, float overlapFactor, StackPageTransformer.Gravity gravity) {
        // reverse drawing order keeps the front card on top of the ones behind it
        setPageTransformer(true, new StackPageTransformer(numberOfStacked, orientation, currentPageScale,
                topStackedScale, overlapFactor, gravity));
        // Keeps numberOfStacked pages on each side attached, so every card visible behind the
        // front one stays laid out.
        setOffscreenPageLimit(numberOfStacked);
    }

    /**
     * Swaps the axes of a touch, scaled to the view, so that the pager's horizontal handling
     * follows vertical moves; swapping twice gives the touch back.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate keeps its fraction of the view. Example: on a 1080x1920 view, a touch at
        // (540, 480) becomes (270, 960).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        // Intercepting only looks at the touch, so it is swapped back and the children get it in
        // their own coordinates.
        swapAxes(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapAxes(ev));
    }
}
