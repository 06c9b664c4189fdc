/*
 * Shows a bitmap with centered text that drifts across the screen, bounces off the edges and
 * pulses in size; an ACTION_DOWN on it starts MainActivity. setConfig builds the bitmap and marks
 * it dirty. update runs at most 60 times a second: it uploads a dirty bitmap into a single GL
 * texture, then moves and rescales the image. onAfterDraw emits one quad through a native batch
 * created in onSurfaceChanged. After setEmpty recycles the bitmap, the next update deletes the
 * texture.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import javax.microedition.khronos.opengles.GL10;

/**
 * Notification bouncing in the screen with a text; touching it opens the
 * main activity.
 */
public class GLNotifFirstTimeCustomize extends GLSystem
{
	/**
	 * Set when the bitmap holds pixels not yet uploaded to the GL texture.
	 */
	protected boolean mDirty = false;
	protected Bitmap mBitmap;

	/**
	 * Native batch handle, 0 until the first onSurfaceChanged; drawing is skipped while it is 0.
	 */
	protected long mBatch = 0;
	protected int[] mTextures;
	/**
	 * Starts at 1x1 so the divisions by screen size are defined before the real size arrives.
	 */
	protected final Point mScreenSize = new Point(1, 1);
	/**
	 * Center of the image in pixels, and its speed in pixels per second.
	 */
	protected final PointF mPosition = new PointF(10, 10);
	protected final PointF mDirSpeed = new PointF(15, 25);
	protected final Rect mImageBounds = new Rect();
	protected float mScale = 1;
	protected float mScaleMin = 1;
	protected float mScaleMax = 1;
	/**
	 * Total elapsed time, which drives the scale pulse.
	 */
	protected float mTime = 0;
	/**
	 * Frame time not yet applied to the texture upload and movement.
	 */
	protected float mStepTime = 0;

	public GLNotifFirstTimeCustomize(int engineId, GL2VarPool globalVarPool, Context context)
	{
		super(engineId, globalVarPool, context);
	}

	public void setEmpty()
	{
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}

		mDirty = false;
	}

	public void setScaleMinMax(float min, float max)
	{
		mScaleMin = min;
		mScaleMax = max;
	}

	public void setConfig(Context context, @DrawableRes int overlay, @StringRes int text)
	{
		Drawable drawable = ContextCompat.getDrawable(context, overlay);
		mBitmap = Utils.drawableToBitmap(drawable, true);
		// The text is painted into the bitmap itself, so it moves and scales with the image.
		Utils.writeCenteredTextIntoBitmap(mBitmap, 40.0f, 0xfffffc01, 3.0f, 5.f, 5.f, Color.BLACK, context.getString(text));
		mImageBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

		mDirty = true;
	}

	/**
	 * Returns true only when it uploaded pixels. When nothing is dirty and the bitmap was cleared,
	 * it frees the texture instead.
	 */
	protected boolean updateTexture(GL10 gl)
	{
		if (!mDirty)
		{
			if (mBitmap == null && mTextures != null)
			{
				gl.glDeleteTextures(1, mTextures, 0);
				mTextures = null;
			}
			return false;
		}

		// Shrinks the scale range so the largest image fits in two-thirds of the screen. For
		// example, a 1080-wide screen, an 800-wide bitmap and a max of 2 give 1080/1600 = 0.675.
		// Times 0.666 that is about 0.45, so the max becomes 0.9, or 720 px.
		if (mScreenSize.x < mScaleMax*mBitmap.getWidth() || mScreenSize.y < mScaleMax*mBitmap.getHeight())
		{
			float scaleXWidth = mScreenSize.x / (mScaleMax * mBitmap.getWidth());
			float scaleYHeight = mScreenSize.y / (mScaleMax * mBitmap.getHeight());
			float scaleMinMax = Math.min(scaleXWidth, scaleYHeight)*0.666f;
			mScaleMin *= scaleMinMax;
			mScaleMax *= scaleMinMax;
		}

		// The texture is created once, with clamping and linear filtering, and reused by later
		// uploads.
		if (mTextures == null)
		{
			mTextures = new int[1];
			gl.glGenTextures(mTextures.length, mTextures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}

		mDirty = false;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		return true;
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		super.onTouch(event);

		if (mBitmap == null)
			return;

		float touchX = event.getX();
		float touchY = event.getY();
		// The hit box is the current scaled image centered on mPosition, the same box onAfterDraw
		// draws.
		float imgWidth = 0.5f * mScale * mBitmap.getWidth();
		float imgHeight = 0.5f * mScale * mBitmap.getHeight();
		float minPosX = mPosition.x - imgWidth;
		float maxPosX = mPosition.x + imgWidth;
		float minPosY = mPosition.y - imgHeight;
		float maxPosY = mPosition.y + imgHeight;

		if (touchY >= minPosY && touchY <= maxPosY && touchX >= minPosX && touchX <= maxPosX)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					return;
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		super.onSurfaceChanged(gl, width, height);

		// Created only once, so later size changes keep the same batch.
		if (mBatch == 0)
			mBatch = Native.batchNew(mEngineId, -1, 4, 6);
		mScreenSize.x = width;
		mScreenSize.y = height;
	}

	@Override
	public void update(GL10 gl, float timeSec)
	{
		mTime += timeSec;
		mStepTime += timeSec;

		// Texture upload and movement run at most 60 times a second; shorter frames pass their
		// time on to the next one.
		if (mStepTime < 1.f/60.f)
			return;
		// The whole accumulated time is used as one step, so the distance moved matches the
		// elapsed time.
		timeSec = mStepTime;
		mStepTime = 0;

		updateTexture(gl);

		if (mBitmap == null)
			return;

		mPosition.x += mDirSpeed.x * timeSec;
		mPosition.y += mDirSpeed.y * timeSec;
		// osc = sin(mTime·π/2), a 4-second cycle, so mScale sweeps from mScaleMin to mScaleMax; at
		// mTime = 1, osc = 1 and the scale is at its max.
		float osc = (float) Math.sin((mTime * 90.f / 180.f) * Math.PI);
		mScale = mScaleMin + (mScaleMax - mScaleMin) * (0.5f * (1.f + osc));
		float imgWidth = 0.5f * mScale * mBitmap.getWidth();
		float imgHeight = 0.5f * mScale * mBitmap.getHeight();
		float minPosX = mPosition.x - imgWidth;
		float maxPosX = mPosition.x + imgWidth;
		float minPosY = mPosition.y - imgHeight;
		float maxPosY = mPosition.y + imgHeight;

		// Bounce off the screen edges
		if (maxPosX > mScreenSize.x)
		{
			mPosition.x -= maxPosX - mScreenSize.x;
			mDirSpeed.x = -Math.abs(mDirSpeed.x);
		}
		if (maxPosY > mScreenSize.y)
		{
			mPosition.y -= maxPosY - mScreenSize.y;
			mDirSpeed.y = -Math.abs(mDirSpeed.y);
		}
		if (minPosX < 0)
		{
			mPosition.x += -minPosX;
			mDirSpeed.x = Math.abs(mDirSpeed.x);
		}
		if (minPosY < 0)
		{
			mPosition.y += -minPosY;
			mDirSpeed.y = Math.abs(mDirSpeed.y);
		}
	}

	@Override
	public void onAfterDraw(GL10 gl)
	{
		if (mBitmap == null || mTextures == null || mBatch == 0)
			return;

		float imgWidth = 0.5f * mScale * mBitmap.getWidth();
		float imgHeight = 0.5f * mScale * mBitmap.getHeight();
		float minPosX = mPosition.x - imgWidth;
		float maxPosX = mPosition.x + imgWidth;
		float minPosY = mPosition.y - imgHeight;
		float maxPosY = mPosition.y + imgHeight;

		// Corners are divided by the screen size, giving 0..1 coordinates.
		Native.addQuad(mBatch,
		               minPosX / mScreenSize.x, minPosY / mScreenSize.y,
		               maxPosX / mScreenSize.x, maxPosY / mScreenSize.y,
		               Color.WHITE);

		// Draws the quad with standard alpha blending.
		Native.batchDraw(mBatch,
		                 mTextures[0],
		                 GL10.GL_SRC_ALPHA,
		                 GL10.GL_ONE_MINUS_SRC_ALPHA,
		                 0.f,
		                 false,
		                 GL10.GL_ALWAYS,
		                 0,
		                 255,
		                 0,
		                 GL10.GL_KEEP,
		                 GL10.GL_KEEP,
		                 GL10.GL_KEEP);
	}
}
