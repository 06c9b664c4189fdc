package com.pelderen.livewallpapers.structs;

/**
 * A hue angle in degrees with its saturation and value.
 */
public class Tuple {
    /**
     * Plain mutable fields; nothing clamps h, s or v.
     */
    public float h;
    public float s;
    public float v;

    public Tuple(float h, float s, float v) {
        this.h = h;
        this.s = s;
        this.v = v;
    }
}
