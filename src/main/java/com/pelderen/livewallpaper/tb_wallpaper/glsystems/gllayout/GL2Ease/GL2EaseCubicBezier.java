/*
 * Evaluates a cubic Bezier timing curve that runs from (0,0) to (1,1) with two control points. get
 * finds the curve parameter whose x equals the input, then returns the y at that parameter.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

public class GL2EaseCubicBezier extends GL2Ease {
  protected float cx;
  protected float bx;
  protected float ax;
  protected float cy;
  protected float by;
  protected float ay;

  /**
   * Builds the polynomial coefficients so that x(t)=((ax*t+bx)*t+cx)*t; for example, p1x=0.42 and
   * p2x=1 give cx=1.26, bx=1.74-1.26=0.48 and ax=1-1.26-0.48=-0.74.
   */
  public GL2EaseCubicBezier(float p1x, float p1y, float p2x, float p2y) {
    this.cx = 3.0f * p1x;
    this.bx = 3.0f * (p2x - p1x) - this.cx;
    this.ax = 1.0f - this.cx - this.bx;
    this.cy = 3.0f * p1y;
    this.by = 3.0f * (p2y - p1y) - this.cy;
    this.ay = 1.0f - this.cy - this.by;
  }

  public float getX(float t) {
    return ((ax * t + bx) * t + cx) * t;
  }

  public float getY(float t) {
    return ((ay * t + by) * t + cy) * t;
  }

  public float getDerivateX(float t) {
    return (3.0f * ax * t + 2.0f * bx) * t + cx;
  }

  /**
   * Solves x(t)=x with up to eight Newton steps starting from t=x. If those steps miss epsilon, or
   * the slope comes close to zero, it restarts with bisection on [0,1] and clamps an x outside
   * that range.
   */
  public float getT(float x, float epsilon) {
    float t = x;
    for (int i = 0; i < 8; ++i) {
      float dx = getX(t) - x;
      if (Math.abs(dx) < epsilon)
        return t;
      float d2 = getDerivateX(t);
      if (Math.abs(d2) < 1e-6)
        break;
      t -= dx / d2;
    }
    float a = 0.0f;
    float b = 1.0f;
    t = x;
    if (t < a)
      return a;
    if (t > b)
      return b;
    while (a < b) {
      float dx = getX(t);
      if (Math.abs(dx - x) < epsilon)
        return t;
      if (x > dx)
        a = t;
      else
        b = t;
      t = 0.5f * (b - a) + a;
    }
    return t;
  }

  public float get(float t) {
    return getY(getT(t, 1.0e-6f));
  }
}
