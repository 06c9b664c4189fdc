/*
 * Horizontal slider that turns touches along the layout root named "spine" into a 0 to 1 value,
 * published as "normalizedValue" in the local pool. A touch-down inside the spine's bound,
 * enlarged with inflate(2, 2), grabs the slider. Later events map the touch x across the spine
 * width, clamp it and store it as a deferred value, until a release or cancel lets go. update
 * pushes the deferred value into the pool variable each frame, so input from touches and from
 * setNormalizedValue both take effect only then.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloatMetaData;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

public class GL2Slider extends GL2Controller
{
    public static String NORMALIZE_VALUE_NAME = "normalizedValue";

    protected static float VALUE_THRESHOLD = 0.000001f;
    protected static String SPINE_ROOT_NAME = "spine";

    protected GL2SliceRoot mSpine;

    protected GL2VarFloatMetaData mNormalizedValue;

    /**
     * Latest target from touch or setNormalizedValue; getNormalizedValue returns this rather than
     * the pool value.
     */
    protected float mDeferredNormalizedValue = 0.0f;

    protected GL2Bound2 mTouchBound = new GL2Bound2();
    protected GL2Bound2 mSpineBound = new GL2Bound2();

    public void setNormalizedValue(float normalizedValue)
    {
        mDeferredNormalizedValue = normalizedValue;
    }

    public float getNormalizedValue()
    {
        return mDeferredNormalizedValue;
    }

    protected boolean mLocked = false;

    @Override
    public void declareVars(GL2VarPool localVars, GL2VarPool pool, Conf[] conf)
    {
        // When no config pairs are given, a null config goes to the metadata constructor.
        GL2VarFloatMetaData.Conf normalizeConf = null;
        if (conf != null)
        {
            normalizeConf = getVarFloatMetaDataConf(conf);
        }
        mNormalizedValue = new GL2VarFloatMetaData(
            localVars,
            NORMALIZE_VALUE_NAME,
            0.0f,
            VALUE_THRESHOLD,
            normalizeConf
        );
    }

    @Override
    public void linkAndFinalize(GL2Layout layout)
    {
        mSpine = layout.getRoot(SPINE_ROOT_NAME);
    }

    @Override
    public void onTouch(MotionEvent motionEvent)
    {
        // The bound is refetched on every event, so a moving spine is tracked.
        mSpineBound = mSpine.getExpandedBound();
        mTouchBound.set(mSpineBound);
        mTouchBound.inflate(2.0f, 2.0f);

        if (mLocked == false)
        {
            switch (motionEvent.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    if (mTouchBound.contains(motionEvent.getX(), motionEvent.getY()))
                    {
                        mLocked = true;
                    }
                default:
            }
        }
        else
        {
            // Example: a spine starting at x=100 and 400 wide gives 0.5 for a touch at 300; a
            // touch at 50 gives -0.125, which is clamped to 0.
            float newNormalizedX = (motionEvent.getX() - mSpineBound.min.x) / mSpineBound.getWidth();
            if (newNormalizedX > 1.0f)
            {
                newNormalizedX = 1.0f;
            }
            if (newNormalizedX < 0.0f)
            {
                newNormalizedX = 0.0f;
            }
            // The grabbing event sets no value; only the events after it, including the release,
            // do.
            mDeferredNormalizedValue = newNormalizedX;
            switch (motionEvent.getActionMasked())
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_CANCEL:
                    mLocked = false;
                default:
            }
        }
    }

    @Override
    public void update(float deltaTime)
    {
        mNormalizedValue.update(mDeferredNormalizedValue, deltaTime);
    }
}
