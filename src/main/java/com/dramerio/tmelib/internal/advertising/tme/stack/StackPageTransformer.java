package com.dramerio.tmelib.internal.advertising.tme.stack;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Lays the pages of a ViewPager out as a stack of cards: the current page in front, centred, at
 * currentPageScale, the next numberOfStacked pages behind it, each smaller down to
 * topStackedScale and peeking out above it. The current page flips away upwards. overlapFactor 1
 * spreads the cards evenly, more bunches them behind the front card.
 */
public class StackPageTransformer implements ViewPager.PageTransformer {
    public enum Orientation { VERTICAL }

    public enum Gravity { CENTER }

    private final int mNumberOfStacked;
    private final float mCurrentPageScale;
    private final float mTopStackedScale;
    private final float mOverlapFactor;

    public StackPageTransformer(int numberOfStacked, Orientation orientation, float currentPageScale, float topStackedScale,
                                float overlapFactor, Gravity gravity) {
        mNumberOfStacked = numberOfStacked;
        mCurrentPageScale = currentPageScale;
        mTopStackedScale = topStackedScale;
        mOverlapFactor = overlapFactor;
    }

    @Override
    public void transformPage(View page, float position) {
        float height = page.getHeight();
        // the pager moves pages sideways by position widths: undo that, all cards share one place
        page.setTranslationX(-position * page.getWidth());
        if (position < 0) {
            page.setScaleX(mCurrentPageScale);
            page.setScaleY(mCurrentPageScale);
            // Pages before the current one rise by their share of the height: position -1 sits one
            // full height above.
            page.setTranslationY(position * height);
            page.setAlpha(1);
        } else {
            // 0 for the current page, 1 for the page numberOfStacked behind it and for any deeper
            // one.
            float depth = Math.min(position / mNumberOfStacked, 1);
            float scale = mCurrentPageScale - (mCurrentPageScale - mTopStackedScale) * depth;
            float space = height * (1 - mCurrentPageScale) / 2;
            page.setScaleX(scale);
            page.setScaleY(scale);
            // Example: height 1000, currentPageScale 0.9, topStackedScale 0.7, 2 stacked,
            // overlapFactor 1; position 1 gives depth 0.5, scale 0.8, space 50, so the card rises
            // 50 + 25 = 75.
            page.setTranslationY(-((mCurrentPageScale - scale) * height / 2 + space * (float) Math.pow(depth, mOverlapFactor)));
            // Pages deeper than numberOfStacked are hidden rather than drawn at topStackedScale.
            page.setAlpha(position > mNumberOfStacked ? 0 : 1);
        }
    }
}
