/*
 * A mutable 2D float point, changed in place by set, or by scale, which multiplies both
 * coordinates.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

public class GL2Point2 {
    public float x;
    public float y;

    public GL2Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void scale(float value) {
        x *= value;
        y *= value;
    }
}
