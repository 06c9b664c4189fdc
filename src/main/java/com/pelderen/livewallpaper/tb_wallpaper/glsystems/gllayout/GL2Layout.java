package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;
import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2Controller;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2ControllerFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout read from JSON (see GL2LayoutFactory): textured layers of slices, trees of leaves
 * rooted at roots placed on the surface, keyframes and controllers. Roots are drawn into their
 * layers' batches, and layers are drawn in list order.
 */
public class GL2Layout {
    /**
     * A controller by class name (in the GL2Controller package) with its name/value pairs.
     */
    protected static class ControllerConf {
        @SerializedName("name")
        protected String mName;
        @SerializedName("conf")
        protected GL2Controller.Conf[] mConf;
    }

    /**
     * Initialised empty, and Gson builds the object through the no-argument constructor, so a key
     * missing from the JSON leaves an empty list rather than null.
     */
    @SerializedName("layers")
    protected List<GL2Layer> mLayers = new ArrayList<>();
    @SerializedName("roots")
    protected List<GL2SliceRoot> mRoots = new ArrayList<>();
    @SerializedName("keyFrames")
    protected List<GL2KeyFramesContainer> mKeyFramesContainers = new ArrayList<>();
    @SerializedName("controllers")
    protected List<ControllerConf> mControllerConfs = new ArrayList<>();
    /**
     * Slice that stands for the whole screen: roots are scaled so that it covers the surface.
     */
    @SerializedName("screenSlice")
    protected String mLinkScreenSliceName;

    /**
     * transient keeps Gson from reading these; they are filled by linkAndFinalize and
     * onSurfaceChange.
     */
    protected transient GL2VarPool mLocalVarPool = new GL2VarPool();
    protected transient List<GL2Controller> mControllers = new ArrayList<>();
    protected transient GL2Slice mScreenSlice;
    protected transient float mWidth;
    protected transient float mHeight;
    /**
     * Stays 1 when there is no screen slice, and until the first onSurfaceChange.
     */
    protected transient float mScale = 1.0f;

    /**
     * Keyframes first, then the controllers' variables, so that layers (shader uniforms, slices)
     * and roots find them; controllers link last, once slices and roots exist.
     */
    public void linkAndFinalize(Context context, GL2VarPool globalVarPool) {
        for (GL2KeyFramesContainer keyFramesContainer : mKeyFramesContainers) {
            keyFramesContainer.linkAndFinalize();
        }
        for (ControllerConf conf : mControllerConfs) {
            GL2Controller controller = GL2ControllerFactory.build(conf.mName);
            controller.declareVars(mLocalVarPool, globalVarPool, conf.mConf);
            mControllers.add(controller);
        }
        for (GL2Layer layer : mLayers) {
            layer.linkAndFinalize(context, mLocalVarPool, globalVarPool, mKeyFramesContainers);
            // Each later layer is asked too until one returns a slice; the first match wins.
            if (mScreenSlice == null && mLinkScreenSliceName != null) {
                mScreenSlice = layer.getSlice(mLinkScreenSliceName);
            }
        }
        for (GL2SliceRoot root : mRoots) {
            // Roots get the full root list as well, so a root can link to another root, such as
            // its anchor.
            root.linkAndFinalize(mLocalVarPool, globalVarPool, mKeyFramesContainers, mLayers, mRoots);
        }
        for (GL2Controller controller : mControllers) {
            controller.linkAndFinalize(this);
        }
    }

    public GL2SliceRoot getRoot(int index) {
        return mRoots.get(index);
    }

    /**
     * Returns null when no root has that name.
     */
    public GL2SliceRoot getRoot(String name) {
        for (GL2SliceRoot root : mRoots) {
            // name must not be null. With duplicate names the first root in the list wins.
            if (name.equals(root.getName())) {
                return root;
            }
        }
        return null;
    }

    public GL2Layer getLayer(int index) {
        return mLayers.get(index);
    }

    public GL2Slice getScreenSlice() {
        return mScreenSlice;
    }

    /**
     * Batch sizes follow the leaves, so call glUpdateResources with reset batchers after adding or
     * clearing leaves.
     */
    public void rootAddLeaf(GL2SliceRoot root, GL2SliceLeaf leaf, GL2VarPool globalVarPool) {
        // The new leaf links against the same pools, keyframes and layers as those loaded from
        // JSON.
        root.addLeaf(leaf, mLocalVarPool, globalVarPool, mKeyFramesContainers, mLayers);
    }

    public void rootClearLeafs(GL2SliceRoot root) {
        root.clearLeafs();
    }

    /**
     * Gives each layer a batch sized for every leaf drawn with it.
     */
    public void glUpdateResources(int engineId, boolean forceResetBatchers, boolean forceResetShader) {
        for (GL2Layer layer : mLayers) {
            // Zero for a layer that no root draws with.
            int numDraws = 0;
            for (GL2SliceRoot root : mRoots) {
                numDraws += root.getNumDrawsWithLayer(layer);
            }
            layer.glUpdateResources(engineId, numDraws, forceResetBatchers, forceResetShader);
        }
    }

    public void glDestroyResources(int engineId, boolean forceResetBatchers, boolean forceResetShader) {
        for (GL2Layer layer : mLayers) {
            layer.glDestroyResources(engineId, forceResetBatchers, forceResetShader);
        }
    }

    public void onSurfaceChange(int engineId, float width, float height, boolean forceResetBatchers, boolean forceResetShader) {
        mWidth = width;
        mHeight = height;
        if (mScreenSlice != null) {
            // Cover fit: surface 1080x1920 and screen slice 540x1280 give max(2.0, 1.5) = 2.0. The
            // slice then spans 1080x2560, so it overflows vertically rather than leaving bars.
            mScale = Math.max(width / mScreenSlice.getWidth(), height / mScreenSlice.getHeight());
        }
        for (GL2Controller controller : mControllers) {
            // Controllers see the new size before the batches are rebuilt.
            controller.onSurfaceChange(width, height);
        }
        glUpdateResources(engineId, forceResetBatchers, forceResetShader);
    }

    public void onTouch(MotionEvent event) {
        for (GL2Controller controller : mControllers) {
            controller.onTouch(event);
        }
    }

    /**
     * With animate false the animations hold their current time. Every root is posed and modified
     * before any is fitted, since a root fits against its anchor's current frame.
     */
    public void update(float deltaTime, boolean animate) {
        // Controllers always get the real delta, so they keep reacting while layers and root
        // modifiers are paused at 0.
        float animDeltaTime = animate ? deltaTime : 0.0f;
        for (GL2Controller controller : mControllers) {
            controller.update(deltaTime);
        }
        for (GL2Layer layer : mLayers) {
            layer.update(animDeltaTime);
        }
        for (GL2SliceRoot root : mRoots) {
            // mScale changes only in onSurfaceChange, but it is applied to every root on each
            // update.
            root.rootSetPoseAndScale(mScale);
            root.applyModifiers(animDeltaTime);
            root.rootPrepareForFit();
        }
        for (GL2SliceRoot root : mRoots) {
            root.rootFit(mWidth, mHeight);
        }
        for (GL2SliceRoot root : mRoots) {
            // Runs only after every root has been fitted.
            root.expand(null);
        }
    }

    /**
     * Needs onSurfaceChange first: the batches and the surface size come from it.
     */
    public void draw() {
        for (GL2SliceRoot root : mRoots) {
            // Reciprocals of the surface size, e.g. 1/1080 ≈ 0.000926. Before onSurfaceChange the
            // size is 0 and these are infinite.
            root.addToBatch(1.0f / mWidth, 1.0f / mHeight);
        }
        for (GL2Layer layer : mLayers) {
            // A batch handle of 0 means the layer has no batch, so nothing is drawn for it.
            if (layer.glGetBatch() == 0) {
                continue;
            }
            if (layer.getShader() != null) {
                layer.getShader().glBind();
            }
            Native.batchDraw(layer.glGetBatch(),
                             layer.glGetTexture(),
                             layer.getSrcBlend().glGet(),
                             layer.getDstBlend().glGet(),
                             layer.getAlphaTestRef(),
                             layer.isStencilEnabled(),
                             layer.getStencilFunc().glGet(),
                             layer.getStencilRef(),
                             layer.getStencilReadMask(),
                             layer.getStencilWriteMask(),
                             layer.getStencilStencilFailOp().glGet(),
                             layer.getStencilDepthFailOp().glGet(),
                             layer.getStencilDepthPassOp().glGet());
        }
    }

    public void resetTime() {
        for (GL2SliceRoot root : mRoots) {
            root.resetTime();
        }
    }

    public boolean isTimeAnimFinished() {
        // True only when every root has finished; with no roots it is true.
        for (GL2SliceRoot root : mRoots) {
            if (!root.isTimeAnimFinished()) {
                return false;
            }
        }
        return true;
    }
}
