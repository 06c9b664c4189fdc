/*
 * Maps named float variables to transform offsets on a frame. Each of six channels (x, y, angle,
 * scale, scale x and scale y) pairs a variable name with a range. linkAndFinalize looks the names
 * up in the local pool, passing the global pool along, and prepares the angle range. apply then
 * reads each variable, converts it through its range and accumulates the result into the frame. A
 * channel acts only when both its variable and its range are set, so missing channels are skipped
 * independently.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2AngleRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2ScalarRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2VarModifier extends GL2FrameModifier {

    protected transient GL2Frame mFrame;

    @SerializedName("xRange")
    protected GL2ScalarRange mXRange;
    @SerializedName("yRange")
    protected GL2ScalarRange mYRange;
    @SerializedName("angleRange")
    protected GL2AngleRange mAngleRange;
    @SerializedName("scaleRange")
    protected GL2ScalarRange mScaleRange;
    @SerializedName("scaleXRange")
    protected GL2ScalarRange mScaleXRange;
    @SerializedName("scaleYRange")
    protected GL2ScalarRange mScaleYRange;

    @SerializedName("xRatio")
    protected String mLinkXRatioName;
    @SerializedName("yRatio")
    protected String mLinkYRatioName;
    @SerializedName("angleRatio")
    protected String mLinkAngleRatioName;
    @SerializedName("scaleRatio")
    protected String mLinkScaleRatioName;
    @SerializedName("scaleXRatio")
    protected String mLinkScaleXRatioName;
    @SerializedName("scaleYRatio")
    protected String mLinkScaleYRatioName;

    /**
     * Resolved variables, null until linkAndFinalize and left null for any channel without a name.
     */
    protected transient GL2VarFloat mXRatio;
    protected transient GL2VarFloat mYRatio;
    protected transient GL2VarFloat mAngleRatio;
    protected transient GL2VarFloat mScaleRatio;
    protected transient GL2VarFloat mScaleXRatio;
    protected transient GL2VarFloat mScaleYRatio;


    /**
     * Setters store only the name and range; they must run before linkAndFinalize, where the name
     * is looked up, or the channel stays inactive.
     */
    public void setX(String pLinkXRatioName, GL2ScalarRange pXRange) {
        mLinkXRatioName = pLinkXRatioName;
        mXRange = pXRange;
    }

    public void setY(String pLinkYRatioName, GL2ScalarRange pYRange) {
        mLinkYRatioName = pLinkYRatioName;
        mYRange = pYRange;
    }

    public void setAngle(String pLinkAngleRatioName, GL2AngleRange pAngleRange) {
        mLinkAngleRatioName = pLinkAngleRatioName;
        mAngleRange = pAngleRange;
    }

    public void setScale(String pLinkScaleRatioName, GL2ScalarRange pScaleRange) { mLinkScaleRatioName = pLinkScaleRatioName;
        mScaleRange = pScaleRange;
    }

    public void setScaleX(String pLinkScaleXRatioName, GL2ScalarRange pScaleXRange) {
        mLinkScaleXRatioName = pLinkScaleXRatioName;
        mScaleXRange = pScaleXRange;
    }

    public void setScaleY(String pLinkScaleYRatioName, GL2ScalarRange pScaleYRange) {
        mLinkScaleYRatioName = pLinkScaleYRatioName;
        mScaleYRange = pScaleYRange;
    }

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {

        // Kept for apply, which accumulates into it, so apply must not run before this.
        mFrame = frame;

        // A null name skips the lookup, which keeps that channel's variable null so apply ignores
        // it.
        if(mLinkXRatioName!=null) mXRatio = localVarPool.get(mLinkXRatioName, globalVarPool);
        if(mLinkYRatioName!=null) mYRatio = localVarPool.get(mLinkYRatioName, globalVarPool);
        if(mLinkAngleRatioName!=null) mAngleRatio = localVarPool.get(mLinkAngleRatioName, globalVarPool);
        if(mLinkScaleRatioName!=null) mScaleRatio = localVarPool.get(mLinkScaleRatioName, globalVarPool);
        if(mLinkScaleXRatioName!=null) mScaleXRatio = localVarPool.get(mLinkScaleXRatioName, globalVarPool);
        if(mLinkScaleYRatioName!=null) mScaleYRatio = localVarPool.get(mLinkScaleYRatioName, globalVarPool);

        // The angle range is prepared once here, and apply uses it through getDeg on every call.
        if(mAngleRange!=null) mAngleRange.linkAndFinalize();
    }

    @Override
    public void apply(float inSysDeltaTime) {
        // Each channel reads its variable's current value on every call, so changes to the
        // variable show up on the next apply without relinking.
        if(mXRatio!=null && mXRange!=null) mFrame.accX( mXRange.get(mXRatio.get()) );
        if(mYRatio!=null && mYRange!=null) mFrame.accY( mYRange.get(mYRatio.get()) );
        if(mAngleRatio!=null && mAngleRange!=null) mFrame.accAngle( mAngleRange.getDeg(mAngleRatio.get()) );
        if(mScaleRatio!=null && mScaleRange!=null) mFrame.accScale( mScaleRange.get(mScaleRatio.get()) );
        if(mScaleXRatio!=null && mScaleXRange!=null) mFrame.accScaleX( mScaleXRange.get(mScaleXRatio.get()) );
        if(mScaleYRatio!=null && mScaleYRange!=null) mFrame.accScaleY( mScaleYRange.get(mScaleYRatio.get()) );
    }
}
