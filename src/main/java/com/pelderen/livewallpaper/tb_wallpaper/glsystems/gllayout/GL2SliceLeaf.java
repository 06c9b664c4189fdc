/*
 * Places one slice of a layer as a node in a tree, usually built from JSON by Gson, and draws it
 * as a textured quad. linkAndFinalize must run first: it finds the slice by name across the
 * layers, binds the variable modifier and animation packages to the working frame, and repeats
 * this for every child. After that, each tick follows the data flow: setPose resets the working
 * frame from the pose, applyModifiers changes it, expand combines it with the parent's expanded
 * frame and collects bounds, and addToBatch sends quads into the layer's native batch.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimPackageModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2SliceLeaf {
    @SerializedName("name")
    protected String mName;
    @SerializedName("slice")
    protected String mLinkSliceName;
    @SerializedName("pose")
    protected GL2Frame mPose;
    @SerializedName("applyVars")
    protected GL2VarModifier mVarModifier;
    @SerializedName("applyAnimPackages")
    protected List<GL2AnimPackageModifier> mAnimPackages;
    @SerializedName("applyParentColor")
    protected boolean mApplyParentColor = true;
    @SerializedName("childs")
    protected List<GL2SliceLeaf> mLeafs;

    /**
     * Filled in by linkAndFinalize and stays null when no layer has the named slice; expand,
     * addToBatch and getLayer all read it, so they need a resolved slice.
     */
    protected transient GL2Slice mSlice;
    /**
     * Working frame that setPose resets and the modifiers write into; the modifiers are bound to
     * this instance, so it must not be replaced after linking.
     */
    protected transient GL2Frame mFrame = new GL2Frame();
    /**
     * Frame combined with the whole parent chain, which expand rebuilds from mFrame on every call.
     */
    protected transient GL2ExpandedFrame mExpandedFrame = new GL2ExpandedFrame();
    /**
     * Union of this node's expanded bound and the bounds of all its descendants, rebuilt by
     * expand.
     */
    protected transient GL2Bound2 mBound = new GL2Bound2();

    /**
     * The only animation package that runs each tick; after linking it is the package named
     * DEFAULT_NAME, if there is one.
     */
    protected transient GL2AnimPackageModifier mCurrentAnimPackage;

    public GL2SliceLeaf() {
    }

    public GL2SliceLeaf(String name, String linkSliceName, GL2Frame pose, GL2VarModifier varModifier, List<GL2AnimPackageModifier> animPackages, boolean applyParentColor, List<GL2SliceLeaf> leafs) {
        mName = name;
        mLinkSliceName = linkSliceName;
        mPose = pose;
        mVarModifier = varModifier;
        mAnimPackages = animPackages;
        mApplyParentColor = applyParentColor;
        mLeafs = leafs;
    }

    public void clearLeafs() {
        // mLeafs comes from JSON and may be null when "childs" is absent, so this needs a list to
        // be present.
        mLeafs.clear();
    }

    public void addLeaf(GL2SliceLeaf leaf, GL2VarPool localPool, GL2VarPool globalVars, List<GL2KeyFramesContainer> keyFramesContainers,
                        List<GL2Layer> layers) {
        // The new child is linked right away with the same pools and layers, so it works without
        // relinking the whole tree; mLeafs must not be null.
        mLeafs.add(leaf);
        leaf.linkAndFinalize(localPool, globalVars, keyFramesContainers, layers);
    }

    public void linkAndFinalize(GL2VarPool localPool, GL2VarPool globalVars, List<GL2KeyFramesContainer> keyFramesContainers,
                                List<GL2Layer> layers) {
        // A missing pose becomes a new GL2Frame, so setPose always has something to copy from.
        if (mPose == null) {
            mPose = new GL2Frame();
        }

        mFrame.set(mPose);

        if (mLinkSliceName != null) {
            // The first layer in list order that holds the name wins; if mLinkSliceName is null,
            // no search runs.
            for (GL2Layer layer : layers) {
                mSlice = layer.getSlice(mLinkSliceName);
                if (mSlice != null) {
                    break;
                }
            }
        }
        if (mSlice == null) {
            Log.d("errand", "slice " + mLinkSliceName + " not found!");
        }

        if (mVarModifier != null) {
            // Modifiers are bound to mFrame, the frame they later change in applyModifiers.
            mVarModifier.linkAndFinalize(mFrame, localPool, globalVars, keyFramesContainers);
        }

        if (mAnimPackages != null) {
            for (GL2AnimPackageModifier animPackage : mAnimPackages) {
                animPackage.linkAndFinalize(mFrame, localPool, globalVars, keyFramesContainers);
                // The loop does not stop at a match, so if several packages use the default name,
                // the last one becomes current.
                if (GL2AnimPackageModifier.DEFAULT_NAME.equals(animPackage.getName())) {
                    mCurrentAnimPackage = animPackage;
                }
            }
        }

        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.linkAndFinalize(localPool, globalVars, keyFramesContainers, layers);
            }
        }
    }

    /**
     * Copies the pose into the working frame for this whole subtree, which undoes the previous
     * tick's modifier and scale changes.
     */
    public void setPose() {
        mFrame.set(mPose);
        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.setPose();
            }
        }
    }

    /**
     * The variable modifier runs before the animation package; packages other than the current one
     * do not advance.
     */
    public void applyModifiers(float delta) {
        if (mVarModifier != null) {
            mVarModifier.apply(delta);
        }
        if (mCurrentAnimPackage != null) {
            mCurrentAnimPackage.apply(delta);
        }
        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.applyModifiers(delta);
            }
        }
    }

    public void expand(GL2SliceLeaf parent) {
        mBound.reset();

        if (parent != null) {
            // This node's frame is combined with the parent's already expanded frame, and may take
            // on the parent's color; the parent expands itself before it loops over its children,
            // so that frame is current.
            mExpandedFrame.expand(mFrame, parent.mExpandedFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight(), mApplyParentColor);
        } else {
            mExpandedFrame.expand(mFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight());
        }
        // bound covers this frame and all child bounds
        mBound.add(mExpandedFrame.getBound());

        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.expand(this);
                // A child's bound is added only after its own expand call, so mBound ends up
                // covering the whole subtree.
                mBound.add(leaf.mBound);
            }
        }
    }

    public void addToBatch(float oo_width, float oo_height) {
        // A hidden node returns before the loop over its children, so its whole subtree is left
        // out of the batch.
        if (mExpandedFrame.getVisible() <= 0) {
            return;
        }

        long ptr = getLayer().glGetBatch();

        float s_w = mSlice.getWidth();
        float s_h = mSlice.getHeight();

        // Position is scaled by oo_width on x and oo_height on y; the axes are also scaled by
        // slice size. For example, an x axis of (1, 0), slice width 64 and oo_width 0.01 give xx =
        // 0.64, yx = 0.
        float x = mExpandedFrame.getX() * oo_width;
        float y = mExpandedFrame.getY() * oo_height;
        float xx = mExpandedFrame.getXAxis().x * s_w * oo_width;
        float xy = mExpandedFrame.getXAxis().y * s_w * oo_height;
        float yx = mExpandedFrame.getYAxis().x * s_h * oo_width;
        float yy = mExpandedFrame.getYAxis().y * s_h * oo_height;

        // The slice's map frame is passed unscaled as the second set of axes for the quad.
        GL2ExpandedFrame expandedMapFrame = mSlice.getMapExpandedFrame();
        float map_x = expandedMapFrame.getX();
        float map_y = expandedMapFrame.getY();
        float map_xx = expandedMapFrame.getXAxis().x;
        float map_xy = expandedMapFrame.getXAxis().y;
        float map_yx = expandedMapFrame.getYAxis().x;
        float map_yy = expandedMapFrame.getYAxis().y;

        Native.addAxisQuad(
                ptr,
                x, y,
                xx, xy,
                yx, yy,
                map_x, map_y,
                map_xx, map_xy,
                map_yx, map_yy,
                mExpandedFrame.getColor()
        );

        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.addToBatch(oo_width, oo_height);
            }
        }
    }

    public void resetTime() {
        if (mCurrentAnimPackage != null) {
            mCurrentAnimPackage.resetTime();
        }
        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                leaf.resetTime();
            }
        }
    }

    /**
     * Gives true only when the current package, if there is one, and every descendant have
     * finished; a node with no package counts as finished.
     */
    public boolean isTimeAnimFinished() {
        if (mCurrentAnimPackage != null) {
            if (!mCurrentAnimPackage.isTimeAnimFinished()) {
                return false;
            }
        }
        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                if (!leaf.isTimeAnimFinished()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If no package matches, the current one stays as it is; name must not be null because it is
     * the receiver of equals.
     */
    public void setAnimPackage(String name, boolean resetTime) {
        if (mAnimPackages != null) {
            for (GL2AnimPackageModifier animPackage : mAnimPackages) {
                if (name.equals(animPackage.getName())) {
                    mCurrentAnimPackage = animPackage;
                    if (resetTime) {
                        mCurrentAnimPackage.resetTime();
                    }
                    break;
                }
            }
        }
    }

    public int getNumDrawsWithLayer(GL2Layer layer) {
        // Compares by reference and adds one for each node in the subtree whose slice belongs to
        // the given layer.
        int num_draws = layer == getLayer() ? 1 : 0;
        if (mLeafs != null) {
            for (GL2SliceLeaf leaf : mLeafs) {
                num_draws += leaf.getNumDrawsWithLayer(layer);
            }
        }
        return num_draws;
    }

    public GL2Slice getSlice() {
        return mSlice;
    }

    public GL2Layer getLayer() {
        return mSlice.getLayer();
    }

    public String getName() {
        return mName;
    }

    public GL2Bound2 getBound() {
        return mBound;
    }

    /**
     * The expanded frame's bound for this node only, unlike getBound, which also covers the
     * descendants.
     */
    public GL2Bound2 getExpandedBound() {
        return mExpandedFrame.getBound();
    }
}
