/*
 * Places one rectangular region of a layer and keeps its transformed frame in layer-relative
 * coordinates. Linking stores the layer, makes the pivot relative to the slice origin and runs
 * expandMapFrame. That method scales the frame's x and y by the layer's reciprocal size, calls
 * expand with the scaled pivot, scales both axes by the slice size and adds the scaled absolute
 * pivot. Each update resets the frame, lets the var modifier and then the current anim package
 * write into it, and expands it again; a slice with neither keeps the frame built at link time.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimPackageModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2Slice {



    // MEMBERS
    @SerializedName("name")
    protected String mName;
    @SerializedName("x")
    protected float mX;
    @SerializedName("y")
    protected float mY;
    @SerializedName("width")
    protected float mWidth;
    @SerializedName("height")
    protected float mHeight;
    @SerializedName("pivotX")
    protected float mPivotX;
    @SerializedName("pivotY")
    protected float mPivotY;

    @SerializedName("applyVars")
    protected GL2VarModifier mVarModifier;
    @SerializedName("applyAnimPackages")
    protected List<GL2AnimPackageModifier> mAnimPackages;
    /**
     * Only one package applies per update: after linking it is the one named DEFAULT_NAME, or
     * whichever one setAnimPackage later picks.
     */
    protected transient GL2AnimPackageModifier mCurrentAnimPackage;

    protected transient GL2Layer mLayer;
    /**
     * Not transient, so it is part of the Gson mapping. The constructor creates it, so it exists
     * even when the JSON leaves it out.
     */
    protected GL2ExpandedFrame mMapExpandedFrame;



    // CONSTRUCTOR
    public GL2Slice() {

        mMapExpandedFrame = new GL2ExpandedFrame();
    }



    // ACCESSORS
    public GL2Layer getLayer() {return mLayer;}
    public String getName() {return mName;}
    public float getX() {return mX;}
    public float getY() {return mY;}
    public float getWidth() {return mWidth;}
    public float getHeight() {return mHeight;}
    public float getPivotX() {return mPivotX;}
    public float getPivotY() {return mPivotY;}
    public GL2ExpandedFrame getMapExpandedFrame() {return mMapExpandedFrame;}



    // PUBLIC METHODS
    public void set(float aX, float aY, float aW, float aH, float aPivotX, float aPivotY) {

        // All values are in pixels, with the pivot in the same absolute space as x and y; linking
        // then subtracts the position from the pivot.
        mX = aX;
        mY = aY;
        mWidth = aW;
        mHeight = aH;
        mPivotX = aPivotX;
        mPivotY = aPivotY;

        // The frame is reset first so linking builds it from these values, not on the linked one.
        mMapExpandedFrame.reset();
        // mLayer must already be set, because expandMapFrame reads its reciprocals.
        linkAndFinalize(mLayer);
    }

    /**
     * This works on a frame that was just reset, and possibly modified, and does not run twice on
     * the same state. Example: a frame x of 256 on a 512-wide layer becomes 0.5.
     */
    protected void expandMapFrame() {

        // SET UV
        mMapExpandedFrame.setX(mMapExpandedFrame.getX() * mLayer.getOOWidth());
        mMapExpandedFrame.setY(mMapExpandedFrame.getY() * mLayer.getOOHeight());

        // SET BASE POSITION
        mMapExpandedFrame.expand(mPivotX * mLayer.getOOWidth(), mPivotY * mLayer.getOOHeight(), 1.0f, 1.0f);

        // XY AXIS APPLY SCALE
        mMapExpandedFrame.getXAxis().scale(mWidth * mLayer.getOOWidth());
        mMapExpandedFrame.getYAxis().scale(mHeight * mLayer.getOOHeight());

        // ACCUMULATE POSITION
        mMapExpandedFrame.accX((mPivotX + mX) * mLayer.getOOWidth());
        // pivot plus x restores the absolute pivot. Example: an absolute pivot of 150 and an x of
        // 50 store a pivot of 100, and (100 + 50) / 500 adds 0.3 to x.
        mMapExpandedFrame.accY((mPivotY + mY) * mLayer.getOOHeight());
    }

    public void linkAndFinalize(GL2Layer aLayer) {

        // LINK TO MY LAYER
        mLayer = aLayer;

        // APPLY POSITION
        mPivotX -= mX;
        mPivotY -= mY;

        expandMapFrame();
    }

    public void linkAndFinalize(GL2Layer aLayer, GL2VarPool aLocalPool, GL2VarPool aGlobalPool, List<GL2KeyFramesContainer> aKFContainers) {

        linkAndFinalize(aLayer);

        // LINK AND FINALIZE MODIFIERS
        if (null != mVarModifier)
            mVarModifier.linkAndFinalize(mMapExpandedFrame, aLocalPool, aGlobalPool, aKFContainers);

        // Every package is linked, but the current one ends up as the last whose name equals
        // DEFAULT_NAME. With no such package, none runs until setAnimPackage picks one.
        if (null != mAnimPackages) {
            for (GL2AnimPackageModifier aAnimPackage : mAnimPackages) {
                aAnimPackage.linkAndFinalize(mMapExpandedFrame, aLocalPool, aGlobalPool, aKFContainers);
                if (GL2AnimPackageModifier.DEFAULT_NAME.equals(aAnimPackage.getName())) {
                    mCurrentAnimPackage = aAnimPackage;
                }
            }
        }
    }

    public void update(float aDeltaTime) {

        // Slices with no modifiers skip the reset, so the frame expanded at link time stays as it
        // is.
        if (null != mVarModifier || null != mCurrentAnimPackage) {

            // RESET MAP EXPANDED FRAME
            mMapExpandedFrame.reset();

            // APPLY TRANSFORMATIONS
            if (null != mVarModifier) {
                // The var modifier writes first and the anim package second, both into the freshly
                // reset frame, and the frame is expanded once after both.
                mVarModifier.apply(aDeltaTime);
            }

            if (null != mCurrentAnimPackage) {
                mCurrentAnimPackage.apply(aDeltaTime);
            }

            expandMapFrame();
        }
    }

    public void resetTime() {
        if (null != mCurrentAnimPackage) {
            mCurrentAnimPackage.resetTime();
        }
    }

    public boolean isTimeAnimFinished() {
        // A slice with no current package counts as finished.
        return null == mCurrentAnimPackage || mCurrentAnimPackage.isTimeAnimFinished();
    }

    /**
     * An unknown name leaves the current package unchanged. The first matching package wins, and
     * its time is reset only when resetAnimTime is set. sliceAnimName must not be null.
     */
    public void setAnimPackage(String sliceAnimName, boolean resetAnimTime) {
        if (null != mAnimPackages) {
            for (GL2AnimPackageModifier gl2AnimPackageModifier : mAnimPackages) {
                if (sliceAnimName.equals(gl2AnimPackageModifier.getName())) {
                    mCurrentAnimPackage = gl2AnimPackageModifier;
                    if (resetAnimTime) {
                        mCurrentAnimPackage.resetTime();
                    }
                    break;
                }
            }
        }
    }



}
