package com.daprlabs.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/*
 * Stand-in for SwipeDeck (com.daprlabs.cardstack): shows an adapter's views as a stack of cards,
 * each one a little below the one over it; dragging the top card sideways past a third of the
 * width sends it away and the next card joins the bottom of the stack.
 */
public class SwipeDeck extends FrameLayout {
    private static final int VISIBLE_CARDS = 3;
    private static final float CARD_SPACING_DP = 8f;

    private final int mTouchSlop;
    private BaseAdapter mAdapter;
    private int mNextPosition;
    private float mDownX;

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        mNextPosition = 0;
        removeAllViews();
        fillDeck();
    }

    private void fillDeck() {
        while (getChildCount() < VISIBLE_CARDS && mNextPosition < mAdapter.getCount()) {
            // The top card is the last child, so each new card goes underneath.
            addView(mAdapter.getView(mNextPosition++, null, this), 0);
        }
        float spacing = CARD_SPACING_DP * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            int depth = getChildCount() - 1 - i;
            View card = getChildAt(i);
            card.setTranslationY(depth * spacing);
            card.setScaleX(1f - depth * 0.05f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture over from the card once it moves sideways.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final View top = getChildAt(getChildCount() - 1);
        if (top == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) > getWidth() / 3f) {
                    // Keeps drawing the removed card while it slides out.
                    startViewTransition(top);
                    removeView(top);
                    top.animate().translationX(Math.signum(dx) * getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            endViewTransition(top);
                        }
                    });
                    fillDeck();
                    return true;
                }
                top.animate().translationX(0);
                return true;
            case MotionEvent.ACTION_CANCEL:
                top.animate().translationX(0);
                return true;
        }
        return false;
    }
}
