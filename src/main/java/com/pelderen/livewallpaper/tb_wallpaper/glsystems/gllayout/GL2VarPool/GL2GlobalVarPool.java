package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

/**
 * The pool shared by every layout of one engine; its time variable advances once per frame.
 */
public class GL2GlobalVarPool extends GL2VarPool {
    protected static final String TIME_NAME = "GlobalTime";

    protected GL2VarFloat mTime = declare(TIME_NAME, 0.0f);

    /**
     * Adds deltaTime as given, with no clamping, so the time never decreases while deltaTime is
     * non-negative.
     */
    public void update(float deltaTime) {
        mTime.set(mTime.get() + deltaTime);
    }
}
