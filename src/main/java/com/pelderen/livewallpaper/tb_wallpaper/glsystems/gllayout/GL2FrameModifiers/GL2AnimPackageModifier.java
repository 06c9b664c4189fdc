/*
 * Groups several anim modifiers under one name and forwards linking, applying and time resets to
 * each in list order, all sharing the same frame, variable pools and keyframe containers.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2AnimPackageModifier extends GL2FrameModifier {

    public static String DEFAULT_NAME = "default";
    @SerializedName("anims")
    protected List<GL2AnimModifier> mAnimModifiers;
    @SerializedName("name")
    protected String mName = DEFAULT_NAME;

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {
        for (GL2AnimModifier animModifier : mAnimModifiers) {
            animModifier.linkAndFinalize(frame,  localVarPool,  globalVarPool,  keyFramesContainers);
        }
    }

    @Override
    public void apply(float inSysDeltaTime) {
        for (GL2AnimModifier animModifier : mAnimModifiers) {
            animModifier.apply(inSysDeltaTime);
        }
    }

    public void resetTime() {
        for (GL2AnimModifier animModifier : mAnimModifiers) {
            animModifier.resetTime();
        }
    }

    /**
     * True only when every member is finished, so an empty list counts as finished.
     */
    public boolean isTimeAnimFinished(){
        for (GL2AnimModifier animModifier : mAnimModifiers) {
            if(!animModifier.isTimeAnimFinished()){
                return false;
            }
        }
        return true;
    }

    public String getName() {
        return mName;
    }
}
