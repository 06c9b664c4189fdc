package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

/**
 * A named float of a GL2VarPool. mValue is read by GL2Access through reflection, so it must stay a
 * public float declared here.
 */
public class GL2VarFloat {
    public float mValue;

    public GL2VarFloat(float value) {
        mValue = value;
    }

    public float get() {
        return mValue;
    }

    /**
     * Writes in place, so every holder of this instance sees the new value.
     */
    public void set(float value) {
        mValue = value;
    }
}
