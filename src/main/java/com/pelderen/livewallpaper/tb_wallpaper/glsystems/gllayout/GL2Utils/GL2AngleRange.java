package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

/**
 * The sweep around a pivot from the direction of the min point to that of the max point, in
 * degrees. With y pointing down, clockwise on screen is the growing angle.
 */
public class GL2AngleRange {
    @SerializedName("pivotX")
    protected float mPivotX;
    @SerializedName("pivotY")
    protected float mPivotY;
    @SerializedName("minX")
    protected float mMinX;
    @SerializedName("minY")
    protected float mMinY;
    @SerializedName("maxX")
    protected float mMaxX;
    @SerializedName("maxY")
    protected float mMaxY;
    @SerializedName("clockwise")
    protected boolean mClockwise = true;

    /**
     * Both are zero until linkAndFinalize runs, so getDeg returns 0 before that.
     */
    protected transient float mMinDeg;
    protected transient float mSweepDeg;

    public void set(float pivotX, float pivotY, float minX, float minY, float maxX, float maxY, boolean clockwise) {
        mPivotX = pivotX;
        mPivotY = pivotY;
        mMinX = minX;
        mMinY = minY;
        mMaxX = maxX;
        mMaxY = maxY;
        mClockwise = clockwise;
    }

    /**
     * Example: pivot (0,0), min (1,0), max (0,1) sweeps +90 clockwise and -270 anticlockwise.
     */
    public void linkAndFinalize() {
        // atan2 gives -180..180. With y pointing down, (0,1) is at +90.
        mMinDeg = (float)Math.toDegrees(Math.atan2(mMinY - mPivotY, mMinX - mPivotX));
        float maxDeg = (float)Math.toDegrees(Math.atan2(mMaxY - mPivotY, mMaxX - mPivotX));
        mSweepDeg = maxDeg - mMinDeg;
        // Min and max in the same direction give a sweep of 0 in both modes, not a full turn.
        if (mClockwise && mSweepDeg < 0) {
            mSweepDeg += 360.0f;
        } else if (!mClockwise && mSweepDeg > 0) {
            mSweepDeg -= 360.0f;
        }
    }

    public float getDeg(float ratio) {
        // ratio is not clamped. With min 0 and sweep 90, ratio 0.5 gives 45 and ratio 2 gives 180.
        return mMinDeg + mSweepDeg * ratio;
    }
}
