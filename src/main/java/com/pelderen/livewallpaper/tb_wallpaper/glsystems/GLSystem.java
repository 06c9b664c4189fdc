/*
 * Base for GL systems driven by the renderer's listener callbacks. Every callback is an empty
 * default except onSurfaceChanged, which records the surface size in mWidth and mHeight, so
 * subclasses must call super to keep those fields current. The protected helpers upload pixel data
 * to a GL texture from a raw buffer, a Texture, a Bitmap, an int array, a drawable resource or a
 * solid white fill. Each of them ends in fillGLTextureWithBuffer.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.wallpapers.TMERenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLSystem implements TMERenderer.Listener {

    protected int mEngineId;
    protected Context mContext;

    protected float mWidth;
    protected float mHeight;

    protected GL2VarPool mGlobalVarPool;

    public GLSystem(int engineId, GL2VarPool globalVarPool, Context context) {
        mEngineId = engineId;
        mGlobalVarPool = globalVarPool;
        mContext = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void update(GL10 gl, float deltaTime) {

    }

    @Override
    public void onAfterBkgDraw(GL10 gl) {

    }

    @Override
    public void onBeforeWaterDraw(GL10 gl) {

    }

    @Override
    public void onAfterWaterDraw(GL10 gl) {

    }

    @Override
    public void onAfterDraw(GL10 gl) {

    }

    public void onTouch(MotionEvent event) {

    }

    // Buffer
    protected void fillGLTextureWithBuffer(
            GL10 gl, int targetGLTexture, Buffer data, int width,
            int height, int addressModeS, int addressModeT) {
        // Leaves the target texture bound. The caller must pass a buffer holding at least width ×
        // height × 4 bytes from its current position, since the upload reads RGBA unsigned bytes
        // into level 0.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, targetGLTexture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, addressModeS); // GL_TEXTURE_WRAP_S default is GL_REPEAT, GL_CLAMP_TO_EDGE
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, addressModeT); // GL_TEXTURE_WRAP_T default is GL_REPEAT, GL_CLAMP_TO_EDGE
        // Linear filtering is used for both magnification and minification, and no mipmaps are
        // uploaded.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
    }

    // Texture
    protected void fillGLTextureWithTexture(GL10 gl, int targetGLTexture, Texture texture,
            int addressModeS, int addressModeT) {
        ByteBuffer data = ByteBuffer.wrap(texture.data);
        fillGLTextureWithBuffer(gl, targetGLTexture, data, texture.w, texture.h, addressModeS, addressModeT);
    }

    // Bitmap
    protected void fillGLTextureWithBitmap(GL10 gl, int targetGLTexture, Bitmap bitmap,
            int addressModeS, int addressModeT) {
        // Assumes four bytes per pixel. For example, a 64 × 32 bitmap needs 64 × 32 × 4 = 8,192
        // bytes.
        ByteBuffer data = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(data);
        // copyPixelsToBuffer leaves the position at the end of the data. Without the rewind, GL
        // would read from past the pixels.
        data.rewind();
        fillGLTextureWithBuffer(gl, targetGLTexture, data, bitmap.getWidth(), bitmap.getHeight(), addressModeS, addressModeT);
    }

    // Texels
    protected void fillGLTextureWithTexels(GL10 gl, int targetGLTexture, int[] texels, int width, int height,
            int addressModeS, int addressModeT) {
        // Each int holds one texel, so the array needs width × height entries.
        IntBuffer data = IntBuffer.wrap(texels);
        fillGLTextureWithBuffer(gl, targetGLTexture, data, width, height, addressModeS, addressModeT);
    }

    // Resource drawable
    protected void fillGLTextureWithResource(GL10 gl, int targetGLTexture, @DrawableRes int resourceId,
            int addressModeS, int addressModeT) {
        Drawable defaultDrawable = mContext.getResources().getDrawable(resourceId);
        // The cast works only for bitmap-backed drawables. Any other drawable type throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
        fillGLTextureWithBitmap(gl, targetGLTexture, bitmap, addressModeS, addressModeT);
    }

    protected void fillGLTextureWithWhite(GL10 gl, int targetGLTexture) {
        int [] texels = new int[16];
        // 16 texels fill the 4 × 4 texture. With every bit set, each channel is 255 whatever the
        // byte order.
        for (int i = 0; i < 16; i++) texels[i] = 0xFFFFFFFF;
        fillGLTextureWithTexels(gl, targetGLTexture, texels, 4, 4, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
    }

    /**
     * The mutable flag is passed through to Utils.drawableToBitmap. Callers that draw into the
     * result ask for true.
     */
    protected Bitmap getBitmap(@DrawableRes int resId, boolean mutable) {
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);
        return Utils.drawableToBitmap(drawable, mutable);
    }
}
