/*
 * Maps animation progress through Android's BounceInterpolator, so the value reaches 1 with
 * rebounds that shrink near the end.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

import android.view.animation.BounceInterpolator;

public class GL2EaseBounce extends GL2Ease {
  protected final BounceInterpolator mInterpolator = new BounceInterpolator();

  public GL2EaseBounce() {}

  public float get(float t) { return mInterpolator.getInterpolation(t); }
}
