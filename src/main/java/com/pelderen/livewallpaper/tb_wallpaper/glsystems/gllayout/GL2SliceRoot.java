/*
 * A top-level node of a slice tree that is placed on screen either as a fraction of the screen
 * size or inside one of nine regions around another named root, called its anchor. The overload of
 * linkAndFinalize that takes the roots list finds the anchor by name and then does the normal node
 * linking. Each frame, rootSetPoseAndScale resets and scales the frame, rootPrepareForFit clears
 * the fit flag, and rootFit turns fractional x and y into positions. The fit flag makes sure each
 * root is converted only once, even when several anchored roots fit it again.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2SliceRoot extends GL2SliceLeaf {
    public enum Location {
        @SerializedName("inside")
        INSIDE, // fit to anchor inside (x and y span 0 .. 1)
        @SerializedName("right")
        RIGHT, // right of anchor (x from anchor right to width, y spans the anchor height)
        @SerializedName("upRight")
        UP_RIGHT, // fit to anchor outside up and right (x from anchor right to 1 and y from 0 to anchor) and so on ...
        @SerializedName("up")
        UP,
        @SerializedName("upLeft")
        UP_LEFT,
        @SerializedName("left")
        LEFT,
        @SerializedName("downLeft")
        DOWN_LEFT,
        @SerializedName("down")
        DOWN,
        @SerializedName("downRight")
        DOWN_RIGHT,
    }

    @SerializedName("locationToAnchor")
    protected Location mLocation = Location.INSIDE;
    @SerializedName("anchor")
    protected String mLinkAnchorName;

    /**
     * Stays null when no anchor name is given or no other named root matches; rootFit then scales
     * by the full width and height instead.
     */
    protected transient GL2SliceRoot mAnchor;
    /**
     * Used as the anchor's bound by the roots that point to this one.
     */
    protected transient GL2ExpandedFrame mRootExpandedFrame; // used only for root // NOTE only linked and used when mName != null
    /**
     * Set by rootFit and cleared by rootPrepareForFit, so a second rootFit before the next prepare
     * call changes nothing.
     */
    protected transient boolean mCacheIsFit = false;

    public void linkAndFinalize(GL2VarPool localPool, GL2VarPool globalVars, List<GL2KeyFramesContainer> keyFramesContainers,
                                List<GL2Layer> layers, List<GL2SliceRoot> roots) {
        // find anchor
        if (mLinkAnchorName != null) {
            for (GL2SliceRoot root : roots) {
                // A root never anchors to itself, and unnamed roots cannot be matched.
                if (root != this && root.mName != null) {
                    if (root.mName.equals(mLinkAnchorName)) {
                        mAnchor = root;
                        break;
                    }
                }
            }
        }

        // The anchor lookup only matches named roots, so only they can be an anchor and need this
        // frame.
        if (mName != null) {
            mRootExpandedFrame = new GL2ExpandedFrame();
        }
        super.linkAndFinalize(localPool, globalVars, keyFramesContainers, layers);
    }

    // scales and sets pose
    public void rootSetPoseAndScale(float scale) {
        setPose();
        // Scaling comes after setPose, so the scale is applied to a fresh copy of the pose instead
        // of building up over frames.
        mFrame.accScale(scale);
    }

    public void rootPrepareForFit() {
        mCacheIsFit = false;
    }

    public void rootFit(float width, float height) {
        // The guard matters because the conversion changes mFrame in place: a second pass would
        // multiply positions that are already in pixels by width and height again.
        if (!mCacheIsFit) {
            //anchor based position
            if (mAnchor != null) {
                // The anchor is fitted first so its bound is up to date; an anchor always has a
                // name, so its mRootExpandedFrame exists.
                mAnchor.rootFit(width, height);
                GL2Bound2 anchorBound = mAnchor.mRootExpandedFrame.getBound();
                float spaceRightOfAnchor = width - anchorBound.max.x;
                float spaceBelowAnchor = height - anchorBound.max.y;

                switch (mLocation) {
                    case INSIDE: {
                        // x and y are read as 0..1 fractions of the region. For example, an anchor
                        // with min.x 100 and width 200 and a frame x of 0.5 give 100 + 0.5 * 200 =
                        // 200.
                        float x = anchorBound.min.x + mFrame.getX() * anchorBound.getWidth();
                        float y = anchorBound.min.y + mFrame.getY() * anchorBound.getHeight();
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case RIGHT: {
                        float x = anchorBound.max.x + mFrame.getX() * spaceRightOfAnchor;
                        float y = anchorBound.min.y + mFrame.getY() * anchorBound.getHeight();
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case UP_RIGHT: {
                        float x = anchorBound.max.x + mFrame.getX() * spaceRightOfAnchor;
                        // Above the anchor, y runs from 0 to the anchor's top edge, so y 0.5 with
                        // min.y 400 gives 200.
                        float y = mFrame.getY() * anchorBound.min.y;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case UP: {
                        float x = anchorBound.min.x + mFrame.getX() * anchorBound.getWidth();
                        float y = mFrame.getY() * anchorBound.min.y;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case UP_LEFT: {
                        // Left of the anchor, x runs from 0 to the anchor's left edge.
                        float x = mFrame.getX() * anchorBound.min.x;
                        float y = mFrame.getY() * anchorBound.min.y;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case LEFT: {
                        float x = mFrame.getX() * anchorBound.min.x;
                        float y = anchorBound.min.y + mFrame.getY() * anchorBound.getHeight();
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case DOWN_LEFT: {
                        float x = mFrame.getX() * anchorBound.min.x;
                        // Below the anchor, y runs from its bottom edge to height, using the space
                        // between them.
                        float y = anchorBound.max.y + mFrame.getY() * spaceBelowAnchor;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case DOWN: {
                        float x = anchorBound.min.x + mFrame.getX() * anchorBound.getWidth();
                        float y = anchorBound.max.y + mFrame.getY() * spaceBelowAnchor;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                    case DOWN_RIGHT: {
                        float x = anchorBound.max.x + mFrame.getX() * spaceRightOfAnchor;
                        float y = anchorBound.max.y + mFrame.getY() * spaceBelowAnchor;
                        mFrame.setX(x);
                        mFrame.setY(y);
                    }
                    break;
                }
            } else {
                // With no anchor, the fractions cover the whole area: x 0.25 with width 1080 gives
                // 270.
                mFrame.setX(mFrame.getX() * width);
                mFrame.setY(mFrame.getY() * height);
            }

            if (mName != null) {
                // Only named roots record this frame, built from the root's own fitted frame with
                // no parent, for the roots anchored to them.
                mRootExpandedFrame.expand(mFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight());
            }

            mCacheIsFit = true;
        }
    }
}
