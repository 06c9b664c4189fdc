package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

public class GL2ScalarRange {
    @SerializedName("min")
    protected float mMin;
    @SerializedName("max")
    protected float mMax;

    /**
     * Ratio 0 gives min and 1 gives max, e.g. min 2, max 4, ratio 0.5 gives 3.
     */
    public float get(float ratio) {
        // Nothing clamps the ratio, so values outside 0..1 extrapolate past min or max.
        return mMin + (mMax - mMin) * ratio;
    }
}
