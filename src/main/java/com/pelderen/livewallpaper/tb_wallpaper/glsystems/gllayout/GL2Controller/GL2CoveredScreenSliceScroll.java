/*
 * Pans an oversized screen slice to follow a drag, and publishes the pan as "xValue" and "yValue"
 * in the local pool, where 0.5 means centred. A touch-down records the start point. Later events
 * map the drag offset into the range computed in onSurfaceChange and set damped targets, and a
 * release or cancel retargets to the centre. update advances the damping and copies the damped
 * values into the pool each frame. linkAndFinalize must run before onSurfaceChange, because the
 * range uses the slice size.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2LinearlyDampedValue;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

public class GL2CoveredScreenSliceScroll extends GL2Controller
{
    protected static transient String X_VALUE_NAME = "xValue";
    protected static transient String Y_VALUE_NAME = "yValue";

    protected GL2Slice mScreenSlice;

    protected GL2VarFloat mXValue;
    protected GL2VarFloat mYValue;

    protected GL2LinearlyDampedValue mDampedXValue = new GL2LinearlyDampedValue(0.5f, 0.2f);
    protected GL2LinearlyDampedValue mDampedYValue = new GL2LinearlyDampedValue(0.5f, 0.2f);

    /**
     * Lower and upper normalized positions, centred on 0.5, that keep the scaled slice covering
     * the surface; filled in by onSurfaceChange.
     */
    protected float[] mXRange = new float[2];
    protected float[] mYRange = new float[2];

    protected boolean mLocked = false;

    protected float mStartX;
    protected float mStartY;

    @Override
    public void declareVars(GL2VarPool vars, GL2VarPool globalPool, Conf[] conf)
    {
        mXValue = vars.declare(X_VALUE_NAME, 0.5f);
        mYValue = vars.declare(Y_VALUE_NAME, 0.5f);
    }
    @Override
    public void linkAndFinalize(GL2Layout layout)
    {
        mScreenSlice = layout.getScreenSlice();
    }
    @Override
    public void onSurfaceChange(float width, float height)
    {
        super.onSurfaceChange(width, height);
        float totalWidth = mScreenSlice.getWidth();
        float totalHeight = mScreenSlice.getHeight();
        // Keeps the larger of the width and height ratios so the scaled slice covers the surface
        // on both axes. Example: surface 1000x2000 and slice 500x500 give ratios 2 and 4, so scale
        // is 4 and the slice becomes 2000x2000.
        float scale = mWidth / totalWidth;
        if (!(scale > (mHeight / totalHeight)))
        {
            scale = mHeight / totalHeight;
        }
        // Continuing the example, widthDiff is 1000 and normXDiff is 1.0, so the X range becomes 0
        // to 1; heightDiff is 0, so the Y range collapses to 0.5 to 0.5.
        float widthDiff = (totalWidth * scale) - mWidth;
        float normXDiff = widthDiff / mWidth;
        mXRange[0] =  0.5f - (normXDiff * 0.5f);
        mXRange[1] =  0.5f + (normXDiff * 0.5f);

        float heightDiff = (totalHeight * scale) - mHeight;
        float normYDiff = heightDiff / mHeight;
        mYRange[0] =  0.5f - (normYDiff * 0.5f);
        mYRange[1] =  0.5f + (normYDiff * 0.5f);
    }
    @Override
    public void update(float deltaTime)
    {
        mDampedXValue.update(deltaTime);
        mDampedYValue.update(deltaTime);
        mXValue.set(mDampedXValue.get());
        mYValue.set(mDampedYValue.get());
    }

    @Override
    public void onTouch(MotionEvent motionEvent)
    {
        if (mLocked == false)
        {
            switch (motionEvent.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    mStartX = motionEvent.getX();
                    mStartY = motionEvent.getY();
                    mLocked = true;
                // The missing break is harmless here, since the empty default is the last label.
                default:
            }
        }
        else
        {
            // Offset from the touch-down point in surface pixels. No movement gives xNormal 0.5,
            // and a drag the full surface width to the right gives 1.0; larger drags go past the
            // range ends because nothing clamps them here.
            float windowX = motionEvent.getX() - mStartX;
            float windowY = motionEvent.getY() - mStartY;
            float windowXNorm = windowX / mWidth;
            float windowYNorm = windowY / mHeight;
            float xNormal = 0.5f + (windowXNorm * 0.5f);
            float yNormal = 0.5f + (windowYNorm * 0.5f);

            mDampedYValue.setTarget(mYRange[0] + (mYRange[1] - mYRange[0]) * yNormal, false);
            mDampedXValue.setTarget(mXRange[0] + (mXRange[1] - mXRange[0]) * xNormal, false);

            switch (motionEvent.getActionMasked())
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_CANCEL:
                    // A release event has already set drag targets just above; these calls
                    // override them so the view drifts back to centre.
                    mDampedXValue.setTarget(0.5f, false);
                    mDampedYValue.setTarget(0.5f, false);
                    mLocked = false;
                default:
            }
        }
    }
}
