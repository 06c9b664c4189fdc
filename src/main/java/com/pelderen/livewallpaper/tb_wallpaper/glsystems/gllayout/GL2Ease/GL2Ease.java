package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

/**
 * Maps a progress ratio (0 .. 1) to an eased ratio. Eases are shared through GL2EaseFactory, so
 * they must stay stateless.
 */
public abstract class GL2Ease {
  /**
   * Must depend on t alone, since one instance is shared.
   */
  public abstract float get(float t);
}
