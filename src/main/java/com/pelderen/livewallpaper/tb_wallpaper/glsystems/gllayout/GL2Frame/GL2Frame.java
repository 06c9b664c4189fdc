/*
 * Holds a 2D transform plus color and visibility, which Gson reads under short JSON keys.
 * Positions and angle combine by addition, scales and color channels by multiplication, and
 * visibility is replaced. This applies both to a single frame and to a linear blend of two frames
 * at a ratio. acc builds on the current values, so call reset or set first to get a plain copy or
 * blend.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame;

import com.google.gson.annotations.SerializedName;

public class GL2Frame {
  protected static final float POS_DEFAULT = 0.0f;
  protected static final float ANGLE_DEFAULT = 0.0f;
  protected static final float SCALE_DEFAULT = 1.0f;
  protected static final float COLOR_DEFAULT = 1.0f;
  protected static final float VISIBLE_DEFAULT = 1.0f;

  @SerializedName("x") public float mX = POS_DEFAULT;
  @SerializedName("y") public float mY = POS_DEFAULT;
  /**
   * Degrees; expand converts them to radians.
   */
  @SerializedName("angle") public float mAngle = ANGLE_DEFAULT;
  @SerializedName("scale") public float mScale = SCALE_DEFAULT;
  @SerializedName("scaleX") public float mScaleX = SCALE_DEFAULT;
  @SerializedName("scaleY") public float mScaleY = SCALE_DEFAULT;
  /**
   * Channels are scaled by 255 in getColorAsInt, so 1 means full intensity.
   */
  @SerializedName("a") public float mA = COLOR_DEFAULT;
  @SerializedName("r") public float mR = COLOR_DEFAULT;
  @SerializedName("g") public float mG = COLOR_DEFAULT;
  @SerializedName("b") public float mB = COLOR_DEFAULT;
  /**
   * Stored as a float so it can be blended; acc replaces it instead of combining it.
   */
  @SerializedName("visible") public float mVisible = VISIBLE_DEFAULT;

  public GL2Frame() {}

  public void accX(float value) { mX += value; }
  public void accY(float value) { mY += value; }

  public void setX(float value) {
    mX = value;
  }

  public void setY(float value) {
    mY = value;
  }
  public void accAngle(float value) { mAngle += value; }
  /**
   * Multiplicative, so 1 is the identity; for example, a current value of 2 times 0.5 gives 1.
   */
  public void accScale(float value) { mScale *= value; }
  public void accScaleX(float value) { mScaleX *= value; }
  public void accScaleY(float value) { mScaleY *= value; }
  public void accA(float value) { mA *= value; }
  public void accR(float value) { mR *= value; }
  public void accG(float value) { mG *= value; }
  public void accB(float value) { mB *= value; }
  public void setVisible(float value) { mVisible = value; }

  public float getX() {
    return mX;
  }
  public float getY() {
    return mY;
  }
  public float getAngle() {
    return mAngle;
  }
  public float getScale() {
    return mScale;
  }
  public float getScaleX() {
    return mScaleX;
  }
  public float getScaleY() {
    return mScaleY;
  }
  public float getVisible() {
    return mVisible;
  }
  public float getA() {
    return mA;
  }
  public float getR() {
    return mR;
  }
  public float getG() {
    return mG;
  }
  public float getB() {
    return mB;
  }

  /**
   * Packs ARGB by truncating each channel times 255; for example, a=1, r=1, g=0.5, b=0 gives
   * 0xFFFF7F00.
   */
  public int getColorAsInt() {
    return (int)(255.0f * mA) << 24 | (int)(255.0f * mR) << 16 | (int)(255.0f * mG) << 8 | (int)(255.0f * mB);
  }

  public void set(GL2Frame f) {
    mX = f.mX;
    mY = f.mY;
    mAngle = f.mAngle;
    mScale = f.mScale;
    mScaleX = f.mScaleX;
    mScaleY = f.mScaleY;
    mA = f.mA;
    mR = f.mR;
    mG = f.mG;
    mB = f.mB;
    mVisible = f.mVisible;
  }

  public void acc(GL2Frame f) {
    accX(f.mX);
    accY(f.mY);
    accAngle(f.mAngle);
    accScale(f.mScale);
    accScaleX(f.mScaleX);
    accScaleY(f.mScaleY);
    accA(f.mA);
    accR(f.mR);
    accG(f.mG);
    accB(f.mB);
    setVisible(f.mVisible);
  }

  /**
   * Blends each field as a+(b-a)*ratio, so ratio 0 uses a and ratio 1 uses b. For example, mX=5
   * with a.mX=0, b.mX=10 at ratio 0.3 gives 8, and mScale=2 with scales 1 and 3 at ratio 0.5 gives
   * 4.
   */
  public void acc(GL2Frame a, GL2Frame b, float ratio) {
    accX(a.mX + (b.mX - a.mX) * ratio);
    accY(a.mY + (b.mY - a.mY) * ratio);
    accAngle(a.mAngle + (b.mAngle - a.mAngle) * ratio);
    accScale(a.mScale + (b.mScale - a.mScale) * ratio);
    accScaleX(a.mScaleX + (b.mScaleX - a.mScaleX) * ratio);
    accScaleY(a.mScaleY + (b.mScaleY - a.mScaleY) * ratio);
    accA(a.mA + (b.mA - a.mA) * ratio);
    accR(a.mR + (b.mR - a.mR) * ratio);
    accG(a.mG + (b.mG - a.mG) * ratio);
    accB(a.mB + (b.mB - a.mB) * ratio);
    setVisible(a.mVisible + (b.mVisible - a.mVisible) * ratio);
  }

  /**
   * Restores the identity: zero offset and angle, unit scales and color, and fully visible.
   */
  public void reset() {
    mX = POS_DEFAULT;
    mY = POS_DEFAULT;
    mAngle = ANGLE_DEFAULT;
    mScale = SCALE_DEFAULT;
    mScaleX = SCALE_DEFAULT;
    mScaleY = SCALE_DEFAULT;
    mA = COLOR_DEFAULT;
    mR = COLOR_DEFAULT;
    mG = COLOR_DEFAULT;
    mB = COLOR_DEFAULT;
    mVisible = VISIBLE_DEFAULT;
  }
}
