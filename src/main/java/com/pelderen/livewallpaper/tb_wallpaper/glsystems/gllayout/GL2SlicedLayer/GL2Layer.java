/*
 * Describes one layer read from JSON: its size, an optional shader, its slices, and its blend,
 * alpha-test and stencil settings mapped to GLES20 constants. linkAndFinalize caches the
 * reciprocal width and height, then links the shader and every slice; the slices read those
 * reciprocals to turn pixel positions into layer-relative coordinates. glUpdateResources builds or
 * rebuilds the shader program and a native batch sized from aMaxBatchers, and glDestroyResources
 * frees them on request. update passes the elapsed time on to each slice.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer;

import android.content.Context;
import android.opengl.GLES20;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader.GL2Shader;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2Layer {



    // DEFINITIONS
    public enum Blend {

        @SerializedName("zero")
        ZERO(GLES20.GL_ZERO),
        @SerializedName("one")
        ONE(GLES20.GL_ONE),

        @SerializedName("srcColor")
        SRC_COLOR(GLES20.GL_SRC_COLOR),
        @SerializedName("oneMinusSrcColor")
        ONE_MINUS_SRC_COLOR(GLES20.GL_ONE_MINUS_SRC_COLOR),
        @SerializedName("dstColor")
        DST_COLOR(GLES20.GL_DST_COLOR),
        @SerializedName("oneMinusDstColor")
        ONE_MINUS_DST_COLOR(GLES20.GL_ONE_MINUS_DST_COLOR),
        @SerializedName("srcAlpha")
        SRC_ALPHA(GLES20.GL_SRC_ALPHA),
        @SerializedName("oneMinusSrcAlpha")
        ONE_MINUS_SRC_ALPHA(GLES20.GL_ONE_MINUS_SRC_ALPHA),
        @SerializedName("dstAlpha")
        DST_ALPHA(GLES20.GL_DST_ALPHA),
        @SerializedName("oneMinusDstAlpha")
        ONE_MINUS_DST_ALPHA(GLES20.GL_ONE_MINUS_DST_ALPHA);

        protected int mGLValue;
        Blend(int aGLValue) {mGLValue = aGLValue;}

        public int glGet() {return mGLValue;}
    }

    /**
     * Comparison functions used here for the stencil test; glGet gives the GLES20 value.
     */
    public enum Func {

        @SerializedName("never")
        NEVER(GLES20.GL_NEVER),

        @SerializedName("less")
        LESS(GLES20.GL_LESS),
        @SerializedName("lequal")
        LEQUAL(GLES20.GL_LEQUAL),

        @SerializedName("greater")
        GREATER(GLES20.GL_GREATER),
        @SerializedName("gequal")
        GEQUAL(GLES20.GL_GEQUAL),

        @SerializedName("equal")
        EQUAL(GLES20.GL_EQUAL),
        @SerializedName("notEqual")
        NOTEQUAL(GLES20.GL_NOTEQUAL),

        @SerializedName("always")
        ALWAYS(GLES20.GL_ALWAYS);

        protected int mGLValue;
        Func(int aGLValue) {mGLValue = aGLValue;}

        public int glGet() {return mGLValue;}
    }

    /**
     * Actions on the stored stencil value. INCR and DECR map to GL_INCR and GL_DECR, which clamp
     * rather than wrap.
     */
    public enum StencilOp {

        @SerializedName("keep")
        KEEP(GLES20.GL_KEEP),
        @SerializedName("zero")
        ZERO(GLES20.GL_ZERO),
        @SerializedName("replace")
        REPLACE(GLES20.GL_REPLACE),

        @SerializedName("inc")
        INCR(GLES20.GL_INCR),
        @SerializedName("dec")
        DECR(GLES20.GL_DECR),
        @SerializedName("invert")
        INVERT(GLES20.GL_INVERT);

        protected int mGLValue;
        StencilOp(int aGLValue) {mGLValue = aGLValue;}

        public int glGet() {return mGLValue;}
    }



    // MEMBERS
    @SerializedName("name")
    protected String mName;
    @SerializedName("width")
    protected float mWidth;
    @SerializedName("height")
    protected float mHeight;
    /**
     * Reciprocals of the width and height, cached so slices can scale pixel values by multiplying
     * instead of dividing.
     */
    protected transient float mOOWidth;
    protected transient float mOOHeight;

    @SerializedName("shader")
    protected GL2Shader mShader;
    @SerializedName("slices")
    protected List<GL2Slice> mSlices;

    @SerializedName("srcBlend")
    protected Blend mSrcBlend;
    @SerializedName("dstBlend")
    protected Blend mDstBlend;
    @SerializedName("alphaTestRef")
    protected float mAlphaTestRef;
    @SerializedName("stencilEnable")
    protected boolean mIsStencilEnabled;
    @SerializedName("stencilFunc")
    protected Func mStencilFunc;
    @SerializedName("stencilRef")
    protected int mStencilRef;
    @SerializedName("stencilReadMask")
    protected int mStencilReadMask;
    @SerializedName("stencilWriteMask")
    protected int mStencilWriteMask;
    @SerializedName("stencilStencilFailOp")
    protected StencilOp mStencilStencilFailOp;
    @SerializedName("stencilDepthFailOp")
    protected StencilOp mStencilDepthFailOp;
    @SerializedName("stencilDepthPassOp")
    protected StencilOp mStencilDepthPassOp;

    /**
     * Handle of the native batch, or 0 when none exists. glUpdateResources and glDestroyResources
     * both treat 0 as "not created".
     */
    protected transient long mGLBatcher;
    protected transient int mGLTexture;



    // CONSTRUCTOR
    public GL2Layer() {

        // These defaults hold for any field the JSON leaves out, because Gson keeps the values a
        // no-argument constructor sets. They give standard alpha blending, the stencil test off
        // with an always-pass function, a read mask of 0xff, a write mask of 0, and keep on every
        // stencil outcome.
        mSrcBlend = Blend.SRC_ALPHA;
        mDstBlend = Blend.ONE_MINUS_SRC_ALPHA;
        mAlphaTestRef = 0;
        mIsStencilEnabled = false;
        mStencilFunc = Func.ALWAYS;
        mStencilRef = 0;
        mStencilReadMask = 0xff;
        mStencilWriteMask = 0x00;
        mStencilStencilFailOp = StencilOp.KEEP;
        mStencilDepthFailOp = StencilOp.KEEP;
        mStencilDepthPassOp = StencilOp.KEEP;

        mGLBatcher = 0;
        mGLTexture = 0;
        // The reciprocals start at 1, so they are finite before set or linkAndFinalize computes
        // them.
        mOOWidth = 1.0f;
        mOOHeight = 1.0f;
    }



    // ACCESSORS
    public String getName() {return mName;}
    public float getWidth() {return mWidth;}
    public float getHeight() {return mHeight;}
    public float getOOWidth() {return mOOWidth;}
    public float getOOHeight() {return mOOHeight;}
    public Blend getSrcBlend() {return mSrcBlend;}
    public Blend getDstBlend() {return mDstBlend;}
    public float getAlphaTestRef() {return mAlphaTestRef;}
    public boolean isStencilEnabled() {return mIsStencilEnabled;}
    public Func getStencilFunc() {return mStencilFunc;}
    public int getStencilRef() {return mStencilRef;}
    public int getStencilReadMask() {return mStencilReadMask;}
    public int getStencilWriteMask() {return mStencilWriteMask;}
    public StencilOp getStencilStencilFailOp() {return mStencilStencilFailOp;}
    public StencilOp getStencilDepthFailOp() {return mStencilDepthFailOp;}
    public StencilOp getStencilDepthPassOp() {return mStencilDepthPassOp;}



    // PUBLIC METHODS
    public void set(float aWidth, float aHeight) {

        mWidth = aWidth;
        mHeight = aHeight;
        // A width or height of 0 gives an infinite reciprocal under float division, not an
        // exception.
        mOOWidth = 1.0f / mWidth;
        mOOHeight = 1.0f / mHeight;
    }

    public void linkAndFinalize(Context aContext, GL2VarPool aLocalPool, GL2VarPool aGlobalPool, List<GL2KeyFramesContainer> aKFContainers) {

        // These are recomputed here because Gson fills mWidth and mHeight directly and bypasses
        // set; the slices linked below depend on them. Example: a width of 512 gives 1/512, so a
        // slice x of 256 maps to 0.5.
        mOOWidth = 1.0f / mWidth;
        mOOHeight = 1.0f / mHeight;

        // mShader may be null. mSlices has no null check here, unlike in update, so it must be
        // present when linking.
        if (null != mShader)
            mShader.linkAndFinalize(aContext, aLocalPool, aGlobalPool);

        // LINK AND FINALIZE SLICES
        for (GL2Slice aSlice : mSlices)
            aSlice.linkAndFinalize(this, aLocalPool, aGlobalPool, aKFContainers);
    }

    /**
     * Slices advance in list order; a null list makes this a no-op.
     */
    public void update(float aDeltaTime) {

        if (null != mSlices) {
            for (GL2Slice aSlice : mSlices) {
                aSlice.update(aDeltaTime);
            }
        }
    }

    /**
     * The index must be in range; List.get throws otherwise.
     */
    public GL2Slice getSlice(int aIndex) {return mSlices.get(aIndex);}
    /**
     * A linear search that returns the first slice whose name equals aName, skipping unnamed
     * slices, or null when none matches. aName must not be null, since equals is called on it.
     */
    public GL2Slice getSlice(String aName) {

        for (GL2Slice aGL2Slice : mSlices) {

            if (null != aGL2Slice.mName)
                if (aName.equals(aGL2Slice.mName))
                    return aGL2Slice;
        }

        return null;
    }
    public GL2Shader getShader() {return mShader;}

    public void glSetTexture(int aTexture) {mGLTexture = aTexture;}
    /**
     * With aForceResetShader the program is rebuilt first, and its id is read afterwards, so a
     * newly created batch gets the current program. With no shader the batch gets program 0.
     */
    public void glUpdateResources(int aEngine, int aMaxBatchers, boolean aForceResetBatchers, boolean aForceResetShader) {

        // UPDATE SHADER AND BATCHES
        int aProgram = 0;
        if (null != mShader) {

            mShader.glUpdateResources(aForceResetShader);
            aProgram = mShader.glGetProgram();
        }

        // The first call creates the batch when aMaxBatchers is nonzero. Later calls keep it
        // unless aForceResetBatchers is set, in which case it is deleted and created again. A
        // rebuilt shader without a batch reset leaves the existing batch, which was created with
        // the earlier program id.
        if (0 == mGLBatcher) {

            // Example: aMaxBatchers of 10 passes 40 and 60, that is four and six per unit.
            if (0 != aMaxBatchers)
                mGLBatcher = Native.batchNew(aEngine, aProgram, aMaxBatchers * 4, aMaxBatchers * 6);
        }

        else if (aForceResetBatchers) {

            if (0 != mGLBatcher) {

                Native.batchDelete(mGLBatcher);
                mGLBatcher = 0;
            }

            // An aMaxBatchers of 0 leaves the layer without a batch after the reset, so glGetBatch
            // then returns 0.
            if (0 != aMaxBatchers)
                mGLBatcher = Native.batchNew(aEngine, aProgram, aMaxBatchers * 4, aMaxBatchers * 6);
        }
    }

    /**
     * Each resource is freed only when its own flag is set, so a caller can keep the batch while
     * dropping the shader, or the other way round.
     */
    public void glDestroyResources(int aEngine, boolean aForceResetBatchers, boolean aForceResetShader) {

        // DESTROY BATCHES AND SHADER
        if (aForceResetBatchers && 0 != mGLBatcher)
        {
            Native.batchDelete(mGLBatcher);
            // Cleared so that a later glUpdateResources sees no batch and creates one.
            mGLBatcher = 0;
        }

        // GL2Shader.glDestroyResources leaves its program id set, so only a forced
        // glUpdateResources builds the program again.
        if (aForceResetShader && null != mShader)
            mShader.glDestroyResources();
    }

    public int glGetTexture() {return mGLTexture;}
    public long glGetBatch() {return mGLBatcher;}



}
