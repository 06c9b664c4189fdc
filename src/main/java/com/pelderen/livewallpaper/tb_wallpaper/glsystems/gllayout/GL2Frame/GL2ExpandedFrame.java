/*
 * Extends a frame with its derived world placement: axis vectors from the angle and scales, a
 * pivot, a packed ARGB color and an axis-aligned bound of a w-by-h box. The expand methods shift
 * the origin so that the local point (x,y) sits at the frame's position. The parent overload first
 * composes this frame into a parent's already expanded space.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame;

import android.graphics.Color;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Point2;

public class GL2ExpandedFrame extends GL2Frame {
  protected transient float mPivotX = POS_DEFAULT;
  protected transient float mPivotY = POS_DEFAULT;
  /**
   * Local x and y directions in world units, including rotation and both scales; each expand
   * recomputes them.
   */
  protected transient GL2Point2 mXAxis = new GL2Point2(1.0f, 0.0f);
  protected transient GL2Point2 mYAxis = new GL2Point2(0.0f, 1.0f);
  protected transient GL2Bound2 mBound = new GL2Bound2();
  protected transient int mColor = Color.WHITE;

  public GL2ExpandedFrame() {}

  public GL2Point2 getXAxis() { return mXAxis; }
  public GL2Point2 getYAxis() { return mYAxis; }
  public GL2Bound2 getBound() { return mBound; }
  public int getColor() { return mColor; }

  /**
   * Derives the axes from the current fields, then shifts the origin back by (x,y) along them. For
   * example, angle 0, scales 1, position (10,10) and local point (2,3) give origin (8,7) with the
   * pivot at (10,10).
   */
  public void expand(float x, float y, float w, float h) {
    double rad = mAngle * Math.PI / 180.0;
    float cos = (float)Math.cos(rad) * mScale;
    float sin = (float)Math.sin(rad) * mScale;
    mXAxis.set(mScaleX * cos, mScaleX * sin);
    mYAxis.set(-sin*mScaleY, cos*mScaleY);
    mPivotX = mX;
    mPivotY = mY;
    mX -= x * mXAxis.x + y * mYAxis.x;
    mY -= x * mXAxis.y + y * mYAxis.y;
    mColor = getColorAsInt();
    updateBound(w, h);
  }

  public void expand(GL2Frame f, float x, float y, float w, float h) {
    super.set(f);
    expand(x, y, w, h);
  }

  public void expand(GL2ExpandedFrame ef, float x, float y, float w, float h, boolean withRatio) {
    double rad = mAngle * Math.PI / 180.0;
    float cos = (float)Math.cos(rad) * mScale;
    float sin = (float)Math.sin(rad) * mScale;
    mXAxis.set(mScaleX * cos, mScaleX * sin);
    mYAxis.set(-sin*mScaleY, cos*mScaleY);
    // Computes the origin in this frame's local space, then maps it through the parent's origin
    // and axes into world space.
    float px = mX - x * mXAxis.x - y * mYAxis.x;
    float py = mY - x * mXAxis.y - y * mYAxis.y;
    mX = (ef.mX + ef.mXAxis.x * px + ef.mYAxis.x * py);
    mY = (ef.mY + ef.mXAxis.y * px + ef.mYAxis.y * py);
    mAngle += ef.mAngle;
    mScale *= ef.mScale;
    mScaleX *= ef.mScaleX;
    mScaleY *= ef.mScaleY;
    if (withRatio) {
      mA *= ef.mA;
      mR *= ef.mR;
      mG *= ef.mG;
      mB *= ef.mB;
    }
    // Rebuilds the axes after the angle and scales are composed, so the pivot and bound use the
    // combined transform.
    rad = mAngle * Math.PI / 180.0;
    cos = (float)Math.cos(rad) * mScale;
    sin = (float)Math.sin(rad) * mScale;
    mXAxis.set(mScaleX * cos, mScaleX * sin);
    mYAxis.set(-sin*mScaleY, cos*mScaleY);
    mPivotX = (mX + x * mXAxis.x + y * mYAxis.x);
    mPivotY = (mY + x * mXAxis.y + y * mYAxis.y);
    mColor = getColorAsInt();
    updateBound(w, h);
  }

  public void expand(GL2Frame f, GL2ExpandedFrame ef, float x, float y, float w, float h, boolean withRatio) {
    super.set(f);
    expand(ef, x, y, w, h, withRatio);
  }

  protected void updateBound(float w, float h) {
    mBound.reset();
    mBound.add(mX, mY);
    mBound.add(mX + w * mXAxis.x + h * mYAxis.x, mY + w * mXAxis.y + h * mYAxis.y);
    mBound.add(mX + w * mXAxis.x,  mY + w * mXAxis.y);
    mBound.add(mX + h * mYAxis.x,  mY + h * mYAxis.y);
  }
}
