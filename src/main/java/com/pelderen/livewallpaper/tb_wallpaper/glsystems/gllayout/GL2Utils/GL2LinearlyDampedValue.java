package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

/**
 * Follows a target with a pull proportional to the distance: dampCoef is the share of the gap
 * closed per 1/60 s, so it never overshoots; e.g. 0.2 closes 20% of the gap in a 60 fps frame.
 */
public class GL2LinearlyDampedValue {
    protected float mValue;
    protected float mTarget;
    protected float mDampCoef;

    public GL2LinearlyDampedValue(float initial, float dampCoef) {
        mValue = initial;
        mTarget = initial;
        mDampCoef = dampCoef;
    }

    /**
     * snap jumps straight to the target instead of easing towards it.
     */
    public void setTarget(float target, boolean snap) {
        mTarget = target;
        if (snap) {
            mValue = target;
        }
    }

    public void update(float deltaTime) {
        // This makes the easing independent of frame rate. With dampCoef 0.2 and deltaTime 1/30 s,
        // closed = 1 - 0.8^2 = 0.36, the same as two 60 fps frames. A deltaTime of 0 leaves the
        // value where it is.
        float closed = 1.0f - (float)Math.pow(1.0f - mDampCoef, deltaTime * 60.0f);
        mValue += (mTarget - mValue) * closed;
    }

    public float get() {
        return mValue;
    }
}
