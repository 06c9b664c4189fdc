package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

/**
 * Changes a frame every update; linked once to the frame it drives and to the variables and
 * keyframes it reads.
 */
public abstract class GL2FrameModifier {

    /**
     * Called once, before any apply, with the pools and keyframes of the owning layout.
     */
    public abstract void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers);

    /**
     * Runs every update, after linkAndFinalize has run.
     */
    public abstract void apply(float inSysDeltaTime);
}
